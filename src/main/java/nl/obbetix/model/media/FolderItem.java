package nl.obbetix.model.media;

/**
 * A folder shown in a gallery beside its items; each kind of folder gives its own uid and thumb.
 */
public abstract class FolderItem implements GalleryViewable {
	/**
	 * Name and description are kept exactly as given, null included.
	 */
	protected String name, description;

	public FolderItem(String name, String description){
		this.name = name;
		this.description = description;
	}

	@Override
	public String getName(){
		return name;
	}
	@Override
	public String getDescription(){
		return description;
	}
}
