/*
 * Builds Android views from an XML description, acting as its own SAX content handler. parse feeds
 * the stream to a parser, startElement creates a text, tile or image view for each such element,
 * characters collects text while expanding @string/ references, and endElement fills in the text
 * and attaches the view to the container. Any other element is written back into the text buffer
 * as markup, so it reaches Html.fromHtml inside the surrounding text. In a RelativeLayout each
 * view is placed relative to earlier ones using ids remembered in fields, while a LinearLayout
 * simply stacks them.
 */
package net.norvalix.bdtc.layout;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.graphics.TileImageGetter;
import net.norvalix.bdtc.view.ButtonNavigator;
import net.norvalix.bdtc.view.ImageView;
import net.norvalix.bdtc.view.TileView;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class XmlLayoutBuilder extends ButtonNavigator implements ContentHandler {

	/**
	 * Shared by every builder, so ids keep rising across layouts; attachView keeps each id
	 * positive and with bit 0x1000 set.
	 */
	private static int nextId = 0;

	/**
	 * Holds the content of the open text element, including rebuilt inline markup and expanded
	 * string references, until its end tag empties it.
	 */
	private final StringBuilder textBuffer = new StringBuilder();
	private ViewGroup parent;
	private View currentView;
	private View lastAdded;
	/**
	 * Ids of the latest text, image and tile views in a RelativeLayout. 0 means none, which no
	 * assigned id can equal because every id has bit 0x1000 set.
	 */
	private int lastTextId;
	private int lastImageId;
	private int lastTileId;
	private BitmapCache source;
	private TileImageGetter viewFactory;
	/**
	 * Compared with R.style.AboutText to choose which text layout startElement inflates.
	 */
	private int style;

	public XmlLayoutBuilder(final ViewGroup container,
			final BitmapCache source, final int style) {
		this.parent = container;
		this.source = source;
		this.style = style;
		this.viewFactory = new TileImageGetter(source);
	}

	/**
	 * Gives currentView a new id and adds it to the container, so it must run only after
	 * startElement has created that view.
	 */
	private void attachView() throws Exception {
		// generate a unique positive view id
		nextId++;
		// Masking clears the sign bit and OR-ing sets 0x1000: starting from 0 the first id is
		// 0x1001, and the next is 0x1002.
		nextId &= 0x7FFFFFFF;
		nextId |= 0x1000;

		currentView.setId(nextId);

		if (parent instanceof RelativeLayout) {
			final RelativeLayout relParent = (RelativeLayout) parent;
			// The first view in a RelativeLayout gets no rules.
			if (lastAdded == null) {
				relParent.addView(currentView);
			} else {

				boolean isText = false;

				// The previously added view decides the placement. After a tile or image, the new
				// view gets a minimum height of that bitmap's height plus 15 pixels; after
				// anything else it is handled as following text. TileView is tested before
				// ImageView.
				if (lastAdded instanceof TileView) {
					final Bitmap tf = source.getTileFrame();
					currentView.setMinimumHeight(tf.getHeight() + 15);
				} else if (lastAdded instanceof ImageView) {
					currentView.setMinimumHeight(source.getInventoryBomb()
							.getHeight() + 15);
				} else {
					isText = true;
				}

				final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
						parent.getLayoutParams());

				// addRule with the same verb replaces the earlier anchor, so the text goes below
				// the last text, otherwise below the last image, otherwise below the last tile.
				// Clearing the image and tile ids keeps later images and tiles from being placed
				// right of ones above this text.
				if (isText) {
					if (lastTileId > 0) {
						lp.addRule(RelativeLayout.BELOW, lastTileId);
					}
					if (lastImageId > 0) {
						lp.addRule(RelativeLayout.BELOW, lastImageId);
					}
					if (lastTextId > 0) {
						lp.addRule(RelativeLayout.BELOW, lastTextId);
					}
					lastTileId = 0;
					lastImageId = 0;
				} else {
					// Images and tiles go below the last text and to the right of the latest
					// image, or failing that the latest tile.
					lp.addRule(RelativeLayout.BELOW, lastTextId);
					if (lastImageId > 0) {
						lp.addRule(RelativeLayout.RIGHT_OF, lastImageId);
					} else if (lastTileId > 0) {
						lp.addRule(RelativeLayout.RIGHT_OF, lastTileId);
					}
				}

				relParent.addView(currentView, lp);
			}

			// Remembering the id by view type feeds the rules for the next view.
			if (currentView instanceof TextView) {
				lastTextId = currentView.getId();
			} else if (currentView instanceof TileView) {
				lastTileId = currentView.getId();
			} else if (currentView instanceof ImageView) {
				lastImageId = currentView.getId();
			}

			lastAdded = currentView;
		} else if (parent instanceof LinearLayout) {
			((LinearLayout) parent).addView(currentView);
		} else {
			// Only RelativeLayout and LinearLayout containers are handled; endElement wraps this
			// exception in a SAXException.
			throw new Exception("unsupported layout: " + parent);
		}

	}

	public final void parse(final InputStream source) throws IOException,
			ParserConfigurationException, SAXException {

		Log.d("BDTC", "parsing xml...");

		final SAXParserFactory factory = SAXParserFactory.newInstance();
		// Namespace awareness makes the parser fill localName, which every handler method compares
		// against.
		factory.setNamespaceAware(true);
		final SAXParser parser = factory.newSAXParser();
		final XMLReader reader = parser.getXMLReader();

		reader.setFeature("http://xml.org/sax/features/validation", false);
		reader.setContentHandler(this);
		reader.parse(new InputSource(source));

		Log.d("BDTC", "done parsing xml");

	}

	@Override
	public void characters(final char[] ch, final int start, final int length) {
		final String text = new String(ch, start, length);
		// Only the first @string/ reference in a chunk is expanded; the text after the name is
		// appended as is. For example, "Hi @string/title!" appends "Hi ", then the resource text
		// for title, then "!".
		final int ind = text.indexOf("@string/");
		if (ind >= 0) {
			if (ind > 0) {
				textBuffer.append(text.substring(0, ind));
			}

			final int sind = ind + "@string/".length();
			int si = sind;
			while (si < text.length() && Character.isJavaIdentifierPart(text.charAt(si))) {
				si++;
			}
			String next;
			// The resource name runs to the first character that cannot be part of it, such as a
			// space, a line break or punctuation, or to the end of the chunk.
			if (si > sind) {
				next = text.substring(sind, si);
			} else {
				next = text.substring(sind);
			}

			final Resources resources = parent.getResources();
			final int resourceId = resources.getIdentifier(next, "string",
					"net.norvalix.bdtc");
			// The name is looked up as a string resource in package net.norvalix.bdtc.
			String replacement = resources.getString(resourceId);
			textBuffer.append(replacement);

			// When no identifier character followed the prefix, the whole rest of the chunk was
			// already taken as the name, so it is not appended again.
			if (si > sind) {
				textBuffer.append(text.substring(si));
			}

		} else {
			textBuffer.append(text);
		}
	}

	protected final ViewGroup getContainer() {
		return parent;
	}

	@Override
	public void endDocument() {
	}

	@Override
	public void endElement(final String namespaceURI, final String localName,
			final String qName) throws SAXException {

		try {
			if ("text".equalsIgnoreCase(localName)) {
				// Trimming drops whitespace around the element content, and clearing the buffer
				// readies it for the next text element.
				final String text = textBuffer.toString().trim();
				textBuffer.setLength(0);

				final TextView tv = (TextView) currentView;
				tv.setText(Html.fromHtml(text), TextView.BufferType.SPANNABLE);

				if (text.startsWith("http") || text.startsWith("www.")) {
					tv.setOnClickListener(new View.OnClickListener() {
						@Override
						public final void onClick(final View v) {
							final Intent intent = new Intent(
									Intent.ACTION_VIEW,
									Uri.parse(text.startsWith("http") ? text
											: ("http://" + text)));
							BDTC.gameView.getContext()
									.startActivity(intent);
						}
					});
				}

				attachView();
			} else if ("tile".equalsIgnoreCase(localName)) {
				attachView();
			} else if ("image".equalsIgnoreCase(localName)) {
				attachView();
			} else if ("xml".equalsIgnoreCase(localName)) {
				// skip it
			} else {
				// Other elements are written back as closing tags, so inline HTML such as b or a
				// passes through to Html.fromHtml.
				textBuffer.append("</").append(localName).append('>');
			}

		} catch (final Exception ex) {
			// ContentHandler methods may throw only SAXException, so failures from attachView are
			// wrapped.
			throw new SAXException(ex);
		}
	}

	@Override
	public void endPrefixMapping(final String prefix) {
	}

	@Override
	public void ignorableWhitespace(final char[] ch, final int start,
			final int length) {
	}

	@Override
	public void processingInstruction(final String target, final String data) {
	}

	@Override
	public void setDocumentLocator(final Locator locator) {
	}

	@Override
	public void skippedEntity(final String name) {
	}

	@Override
	public void startDocument() {
		// Resetting lastAdded makes the first view of a new document go in without relative rules.
		lastAdded = null;
		currentView = null;
	}

	@Override
	public void startElement(final String namespaceURI,
			final String localName, final String qName, final Attributes atts) {

		if ("text".equalsIgnoreCase(localName)) {
			if (R.style.AboutText == style) {
				currentView = BDTC.inflater.inflate(
						R.layout.inflated_text_about_text, null);
			} else {
				currentView = BDTC.inflater.inflate(
						R.layout.inflated_text_text, null);
			}
		} else if ("tile".equalsIgnoreCase(localName)) {
			// Tile and image views are built from the element's id attribute by the
			// TileImageGetter; the xml element is a wrapper and gets no view.
			currentView = viewFactory.createTileView(parent.getContext(),
					atts.getValue("id"));
		} else if ("image".equalsIgnoreCase(localName)) {
			currentView = viewFactory.createImageView(parent.getContext(),
					atts.getValue("id"));
		} else if ("xml".equalsIgnoreCase(localName)) {
			// skip it
		} else {
			// Opening tags of other elements are rebuilt with their attributes, so "<b>" or "<a
			// href=...>" ends up in the text given to Html.fromHtml.
			textBuffer.append('<').append(localName);
			for (int i = 0; i < atts.getLength(); i++) {
				final String attName = atts.getLocalName(i);
				final String attValue = atts.getValue(i);
				textBuffer.append(' ').append(attName).append("=\"")
						.append(attValue).append('"');
			}
			textBuffer.append('>');
		}
	}

	@Override
	public void startPrefixMapping(final String prefix, final String uri) {
	}
}
