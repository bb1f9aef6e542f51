/*
 * Reads trigger XML with SAX and builds trigger sets keyed by cave pack id, so callers can fetch a
 * pack's set with getTriggerSet after parse. Elements must nest as triggerset, trigger, page, then
 * one hint element (arrow, tilearrow, balloon, rectangle or roundrectangle). startElement creates
 * the object for each level and parses its attributes. endElement attaches that object to its
 * parent and clears the field. An unknown tag, attribute value or string resource throws
 * SAXException, which ends the parse. The Resources instance turns a balloon's textRef into a
 * string resource id.
 */
package net.norvalix.bdtc.hints;

import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.model.ControlType;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public final class TriggerParser implements ContentHandler {
	/**
	 * Maps the cavePackId attribute string to its finished TriggerSet. Lookups use
	 * source.getHexId(), so the attribute must be written in that same form. A later triggerset
	 * with the same id replaces the earlier one.
	 */
	private Map triggerSets = new HashMap();
	/**
	 * Becomes true only when parse returns normally. A failed parse leaves it false.
	 */
	private boolean parsed;
	private Resources resources;

	/**
	 * The four fields below hold the object now being built at each nesting level. Each is set in
	 * startElement and cleared to null in endElement once it is attached to its parent.
	 */
	private TriggerSet triggerSet;
	private Trigger trigger;
	private HintPage page;
	private net.norvalix.bdtc.hints.Hint element;

	public TriggerParser(Resources resources) {
		this.resources = resources;
	}
	
	/**
	 * Returns null if no set was parsed for this pack, or if parse has not been called yet.
	 */
	public final TriggerSet getTriggerSet(CavePackSource source) {
		return (TriggerSet) triggerSets.get(source.getHexId());
	}

	public final void parse(InputStream is) throws IOException,
			ParserConfigurationException, SAXException {
		Log.d("BDTC", "parsing triggers.xml");
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// Namespace awareness is turned on because SAX fills localName only in that mode, and
		// every tag check below compares localName.
		spf.setNamespaceAware(true);
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// Validation is off, and external general and parameter entities are not loaded. The parse
		// therefore reads only the given stream.
		xr.setFeature("http://xml.org/sax/features/validation", false);
		xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		xr.setContentHandler(this);
		xr.parse(new InputSource(is));
		parsed = true;
		Log.d("BDTC", "done parsing triggers.xml");
	}

	public final boolean isParsed() {
		return parsed;
	}

	public final void characters(char[] ch, int start, int length) {
	}

	public final void endDocument() {
	}
	
	public final void endElement(String namespaceURI,
			String localName, String qName) throws SAXException {
		// Each branch needs its parent field to be non-null. A closing trigger, for example, adds
		// to triggerSet, which only an open triggerset sets.
		if ("triggerset".equalsIgnoreCase(localName)) {
			triggerSets.put(triggerSet.getCavePackId(), triggerSet);
			triggerSet = null;
		} else if ("trigger".equalsIgnoreCase(localName)) {
			triggerSet.addTrigger(trigger);
			trigger = null;
		} else if ("page".equalsIgnoreCase(localName)) {
			trigger.addPage(page);
			page = null;
		} else if ("arrow".equalsIgnoreCase(localName)
				|| "tilearrow".equalsIgnoreCase(localName)
				|| "balloon".equalsIgnoreCase(localName)
				|| "rectangle".equalsIgnoreCase(localName)
				|| "roundrectangle".equalsIgnoreCase(localName)) {
			page.addHint(element);
			element = null;
		} else if ("xml".equalsIgnoreCase(localName)) {
		} else {
			throw new SAXException("unsupported tag: " + localName);
		}
	}

	public final void endPrefixMapping(String prefix) {
	}
	
	public final void ignorableWhitespace(char[] ch, int start, int length) {
	}
	
	public final void processingInstruction(String target, String data) {
	}
	
	public final void setDocumentLocator(Locator locator) {
	}
	
	public final void skippedEntity(String name) {
	}
	
	public final void startDocument() {
		// Clearing at the start of every document means a second parse replaces all sets instead
		// of merging with them.
		triggerSets.clear();
	}
	
	public final void startElement(String namespaceURI,
			String localName, String qName, Attributes atts)
			throws SAXException {
		if ("triggerset".equalsIgnoreCase(localName)) {
			triggerSet = new TriggerSet();
			triggerSet.setCavePackId(atts.getValue("cavePackId"));
		} else if ("trigger".equalsIgnoreCase(localName)) {
			trigger = new Trigger();
			// The id is mandatory. If it is missing, Integer.parseInt receives null and throws
			// NumberFormatException.
			trigger.setId(Integer.parseInt(atts.getValue("id")));
			String level = atts.getValue("level");
			if (level != null) {
				// The XML level is one-based, so level="1" is stored as 0 by setLevel.
				trigger.setLevel(Integer.parseInt(level));
			}
		} else if ("page".equalsIgnoreCase(localName)) {
			page = new HintPage();
			// controlType is optional and is matched without regard to case against the enum's
			// toString names. A page without it keeps HintPage's default.
			String controlType = atts.getValue("controlType");
			if (controlType != null) {
				if (ControlType.TOUCH_DRAG.toString().equalsIgnoreCase(controlType)) {
					page.setControlType(ControlType.TOUCH_DRAG);
				} else if (ControlType.VIRTUAL_KEYS_LEFT_HANDED.toString().equalsIgnoreCase(controlType)) {
					page.setControlType(ControlType.VIRTUAL_KEYS_LEFT_HANDED);
				} else if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.toString().equalsIgnoreCase(controlType)) {
					page.setControlType(ControlType.VIRTUAL_KEYS_RIGHT_HANDED);
				} else if (ControlType.DPAD_LEFT_HANDED.toString().equalsIgnoreCase(controlType)) {
					page.setControlType(ControlType.DPAD_LEFT_HANDED);
				} else if (ControlType.DPAD_RIGHT_HANDED.toString().equalsIgnoreCase(controlType)) {
					page.setControlType(ControlType.DPAD_RIGHT_HANDED);
				} else {
					throw new SAXException("page: unsupported 'controlType' attribute value: " + controlType);
				}
			}
		} else if ("arrow".equalsIgnoreCase(localName)) {
			net.norvalix.bdtc.hints.ArrowHint ne = new net.norvalix.bdtc.hints.ArrowHint();
			// x and y are fractional positions parsed as doubles. If either is missing,
			// Double.parseDouble(null) throws NullPointerException.
			ne.setFractionX(Double.parseDouble(atts.getValue("x")));
			ne.setFractionY(Double.parseDouble(atts.getValue("y")));
			String dir = atts.getValue("dir");
			if (dir == null) {
				throw new SAXException("arrow: dir is mandatory attribute");
			}
			ne.setDirection(parseDirection("arrow", dir));
			element = ne;
		} else if ("tilearrow".equalsIgnoreCase(localName)) {
			net.norvalix.bdtc.hints.TileArrowHint ne = new net.norvalix.bdtc.hints.TileArrowHint();
			// A tile arrow's x and y are integer tile coordinates, not fractions.
			ne.setTileX(Integer.parseInt(atts.getValue("x")));
			ne.setTileY(Integer.parseInt(atts.getValue("y")));
			String dir = atts.getValue("dir");
			if (dir == null) {
				throw new SAXException("tilearrow: dir is mandatory attribute");
			}
			ne.setDirection(parseDirection("tilearrow", dir));
			// This level attribute is stored as-is as difficulty, without the minus-one shift
			// applied to a trigger's level. For example, level="2" stays 2.
			String difficulty = atts.getValue("level");
			if (difficulty != null) {
				ne.setDifficulty(Integer.parseInt(difficulty));
			}
			element = ne;
		} else if ("balloon".equalsIgnoreCase(localName)) {
			net.norvalix.bdtc.hints.BalloonHint ne = new net.norvalix.bdtc.hints.BalloonHint();
			String textRef = atts.getValue("textRef");
			if (textRef == null) {
				throw new SAXException("balloon: 'text' is mandatory attribute");
			}
			// getIdentifier looks up textRef as a string resource in the application package and
			// returns 0 when no such resource exists. The check below rejects that case.
			int id = resources.getIdentifier(textRef, "string", "net.norvalix.bdtc");
			if (id == 0) {
				throw new SAXException("balloon: '"+textRef+"' is not valid android string resource id");
			}
			ne.setTextResId(id);
			// align is optional and accepts top, center or bottom in any case.
			String align = atts.getValue("align");
			if (align != null) {
				if ("top".equalsIgnoreCase(align)) {
					ne.setAlign(Align.TOP);
				} else if ("center".equalsIgnoreCase(align)) {
					ne.setAlign(Align.CENTER);
				} else if ("bottom".equalsIgnoreCase(align)) {
					ne.setAlign(Align.BOTTOM);
				} else {
					throw new SAXException("balloon: '"+align+"' is not valid align attribute");
				}
			}
			element = ne;
		} else if ("rectangle".equalsIgnoreCase(localName)) {
			net.norvalix.bdtc.hints.RectHint ne = new net.norvalix.bdtc.hints.RectHint();
			ne.setLeft(Double.parseDouble(atts.getValue("left")));
			ne.setTop(Double.parseDouble(atts.getValue("top")));
			ne.setRight(Double.parseDouble(atts.getValue("right")));
			ne.setBottom(Double.parseDouble(atts.getValue("bottom")));
			// Color.parseColor takes forms such as #RRGGBB or #AARRGGBB and throws
			// IllegalArgumentException for anything else.
			ne.setColor(Color.parseColor(atts.getValue("color")));
			element = ne;
		} else if ("roundrectangle".equalsIgnoreCase(localName)) {
			net.norvalix.bdtc.hints.RoundRectHint ne = new net.norvalix.bdtc.hints.RoundRectHint();
			ne.setLeft(Double.parseDouble(atts.getValue("left")));
			ne.setTop(Double.parseDouble(atts.getValue("top")));
			ne.setRight(Double.parseDouble(atts.getValue("right")));
			ne.setBottom(Double.parseDouble(atts.getValue("bottom")));
			// rx and ry are the corner radii, parsed the same way as the edges.
			ne.setRadiusX(Double.parseDouble(atts.getValue("rx")));
			ne.setRadiusY(Double.parseDouble(atts.getValue("ry")));
			ne.setColor(Color.parseColor(atts.getValue("color")));
			element = ne;
		} else if ("xml".equalsIgnoreCase(localName)) {
		} else {
			throw new SAXException("unsupported tag: " + localName);
		}
	}

	public final void startPrefixMapping(String prefix, String uri) {
	}

	/**
	 * Maps the eight compass abbreviations, in any case, to Direction values; for example "NE"
	 * gives NorthEast. The tag argument appears only in the error message.
	 */
	private static Direction parseDirection(String tag, String dir) throws SAXException {
		Direction direction;
		if ("n".equalsIgnoreCase(dir)) {
			direction = Direction.North;
		} else if ("ne".equalsIgnoreCase(dir)) {
			direction = Direction.NorthEast;
		} else if ("e".equalsIgnoreCase(dir)) {
			direction = Direction.East;
		} else if ("se".equalsIgnoreCase(dir)) {
			direction = Direction.SouthEast;
		} else if ("s".equalsIgnoreCase(dir)) {
			direction = Direction.South;
		} else if ("sw".equalsIgnoreCase(dir)) {
			direction = Direction.SouthWest;
		} else if ("w".equalsIgnoreCase(dir)) {
			direction = Direction.West;
		} else if ("nw".equalsIgnoreCase(dir)) {
			direction = Direction.NorthWest;
		} else {
			throw new SAXException(tag+": unsupported 'dir' attribute value: " + dir);
		}
		return direction;
	}

}
