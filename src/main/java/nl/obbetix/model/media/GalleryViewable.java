/*
 * Four string accessors an item exposes to appear as a gallery entry.
 */
package nl.obbetix.model.media;

public interface GalleryViewable {
	public String getName();
	public String getDescription();
	public String getUid();
	public String getThumbUrl();
}
