package popupmenu;

/**
 * One entry of an ActionMenu: the id reported to the listener, the title and an optional icon.
 */
public class ActionItem {

	private final int id;
	private final String title;
	private final int icon;

	public ActionItem(int id, String title) {
		this(id, title, 0);
	}

	public ActionItem(int id, String title, int icon) {
		this.id = id;
		this.title = title;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	/** The drawable resource id, or 0 for none. */
	public int getIcon() {
		return icon;
	}
}
