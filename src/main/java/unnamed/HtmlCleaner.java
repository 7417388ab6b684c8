package unnamed;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Tag;

/**
 * Copies an html body keeping only what its HtmlWhitelist allows: allowed tags with their allowed
 * attributes, all text, and comments, which carry the rich-text tokens (such as
 * &lt;!-- IMG0 --&gt;). A tag not allowed is left out but its content is kept; script and style
 * data are left out.
 */
public class HtmlCleaner {
    private final HtmlWhitelist whitelist;

    public HtmlCleaner(HtmlWhitelist whitelist) {
        this.whitelist = whitelist;
    }

    /**
     * @param prettyPrint whether the returned document indents its html output
     */
    public Document clean(String bodyHtml, boolean prettyPrint) {
        Document dirty = Jsoup.parseBodyFragment(bodyHtml == null ? "" : bodyHtml);
        Document clean = Document.createShell(dirty.baseUri());
        copySafeNodes(dirty.body(), clean.body());
        clean.outputSettings().prettyPrint(prettyPrint);
        return clean;
    }

    private void copySafeNodes(Element source, Element destination) {
        for (Node node : source.childNodes()) {
            if (node instanceof Element) {
                Element element = (Element) node;
                String tag = element.tagName();
                if (whitelist.isSafeTag(tag)) {
                    Element copy = new Element(Tag.valueOf(tag), element.baseUri());
                    for (Attribute attribute : element.attributes()) {
                        if (whitelist.isSafeAttribute(tag, attribute.getKey())) {
                            copy.attr(attribute.getKey(), attribute.getValue());
                        }
                    }
                    destination.appendChild(copy);
                    copySafeNodes(element, copy);
                } else {
                    copySafeNodes(element, destination);
                }
            } else if (node instanceof TextNode) {
                destination.appendChild(new TextNode(((TextNode) node).getWholeText(), node.baseUri()));
            } else if (node instanceof Comment) {
                destination.appendChild(new Comment(((Comment) node).getData(), node.baseUri()));
            }
        }
    }
}
