package nl.obbetix.adapters;

/**
 * Lets a view report its scroll offset given the header height.
 */
public interface Scrollable {
	public int getScrollPosition(int headerHeight);
}
