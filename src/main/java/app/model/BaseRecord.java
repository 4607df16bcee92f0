/*
 * Abstract base that gives each subclass a public long lastUpdated field and a boolean active
 * flag.
 */
package app.model;

public abstract class BaseRecord {
	public long lastUpdated;
	public boolean active;
}
