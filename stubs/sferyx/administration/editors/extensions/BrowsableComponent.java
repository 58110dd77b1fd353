package sferyx.administration.editors.extensions;

/**
 * Stand-in for the commercial HTML editor bean's interface of a custom browsing dialog: the
 * editor calls show(), then inserts getResultingURL() unless the action was cancelled.
 */
public interface BrowsableComponent {

	public void show();

	public String getResultingURL();

	public boolean isActionCancelled();
}
