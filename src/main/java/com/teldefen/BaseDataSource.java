/*
 * Abstract base for DataSource implementations; it declares no members of its own.
 */
package com.teldefen;

public abstract class BaseDataSource implements DataSource
{
}
