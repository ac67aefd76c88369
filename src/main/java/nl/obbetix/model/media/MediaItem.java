/*
 * Plain mutable holder for a media entry that meets GalleryViewable through its name, description,
 * uid and thumbnail fields, and also keeps a source URL and a view count that the interface does
 * not expose.
 */
package nl.obbetix.model.media;

public class MediaItem implements GalleryViewable {
	protected String name, description, uid, sourceUrl, thumbUrl;
	protected int id, viewCount;
	
	public MediaItem(){}
	/**
	 * Sets every field except id, which keeps its default of 0; the no-argument constructor leaves
	 * all strings null and both ints at 0.
	 */
	public MediaItem(String name, String desc, String uid, String srcUrl, String thmbUrl, int viewCnt){
		this.name = name;
		this.description = desc;
		this.uid = uid;
		this.sourceUrl = srcUrl;
		this.thumbUrl = thmbUrl;
		this.viewCount = viewCnt;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	@Override
	public String getName(){
		return name;		
	}
	public void setDescription(String description){
		this.description = description;
	}
	@Override
	public String getDescription(){
		return description;
	}
	public void setUid(String uid){
		this.uid = uid;
	}
	public String getUid(){
		return uid;
	}
	public void setSourceUrl(String url){
		this.sourceUrl = url;
	}
	public String getSourceUrl(){
		return sourceUrl;
	}
	public void setThumbUrl(String url){
		this.thumbUrl = url;
	}
	public String getThumbUrl(){
		return thumbUrl;
	}
	public void setViewCount(int count){
		this.viewCount = count;
	}
	public int getViewCount(){
		return viewCount;
	}
	
}
