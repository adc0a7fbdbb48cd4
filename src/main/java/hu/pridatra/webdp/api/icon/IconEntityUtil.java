package hu.pridatra.webdp.api.icon;

import hu.pridatra.webdp.model.IconEntity;
import hu.pridatra.webdp.util.Assert;

import org.owasp.html.HtmlPolicyBuilder;
import org.owasp.html.PolicyFactory;

/**
 * IconEntity osztállyal kapcsolatos szolgáltatások gyűjteménye
 *
 */
public final class IconEntityUtil {
	
	/** Az icon kezelő servlet elérése */
	public static final String IMAGE_URL = "icon/image?iconKey=";
	
	/**
	 * Holds only static helpers and is never instantiated.
	 */
	private IconEntityUtil() {
	}

	/**
	 * Az ikonhoz kapcsolódó image html kódjának összeállítása, formátumátmérete a size
	 *
	 * @param icon entitás
	 * @param title
	 * @param url
	 * @param size
	 * 
	 */
	public static String getImageTag(IconEntity icon, String title, String url, int size) {
		Assert.notNull(icon, "icon must be not null!");
		// A size of 0 sets no fixed height, only a 20px cap; any other value is used as given,
		// e.g. 32 gives "height:32px;".
		String heightStyle = size == 0 ? "max-height:20px;" :  "height:" + size + "px;"; 
		// The output is filtered to img tags with only src, style and title; a src with a protocol
		// other than http or https is removed.
		PolicyFactory imageTagPolicyFactory = new HtmlPolicyBuilder()
            .allowUrlProtocols("http", "https")
            .allowElements("img")
            .allowAttributes("src", "style", "title").onElements("img")
            .toFactory();
		
		String style = "vertical-align:middle; " + heightStyle;
		// url is prefixed as is, so it must carry its own trailing separator: "/app/" with key "k"
		// gives "/app/icon/image?iconKey=k".
		String src = url + IMAGE_URL + icon.getIconKey();
		String img = title == null
				?
				String.format("<img style=\"%s\" src=\"%s\" />", style, src)
				:
				String.format("<img style=\"%s\" src=\"%s\" title= \"%s\" />", style, src, title);
		
		return imageTagPolicyFactory.sanitize(img);
	}
	
	/**
	 * Az ikonhoz kapcsolódó image html kódjának összeállítása, size a formátumátmérete, 0 esetén 20px
	 *
	 * @param icon entitás
	 * @param url
	 * @param size
	 *
	 */
	public static String getImageTag(IconEntity icon, String url, int size) {
		return getImageTag(icon, null, url, size);
	}
	
	/**
	 * Az icon képének elérési útja
	 *
	 * @param icon entitás
	 *
	 */
	public static String getImageUrl(IconEntity icon) {
		// Returns only the relative servlet path, with no base url in front, unlike getImageTag.
		Assert.notNull(icon, "icon must be not null!");
		return IMAGE_URL + icon.getIconKey();
	}

}
