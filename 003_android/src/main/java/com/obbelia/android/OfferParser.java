/*
 * Parses an XML offers response into an array of OfferItem. It also stores the response's error
 * text and event trigger on the ServiceConfig it was given. parse resets the offers list and runs
 * parseDocument, which descends through offers_response, then offers, then event and apps. For
 * event it builds a trigger with its actions and their params. For apps it uses parseApps, which
 * appends one OfferItem per app to the shared list. Elements the code does not know are passed
 * over with skipElement. Any failure other than IOException reaches the caller as a
 * PaymentException with code -5.
 */
package com.obbelia.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.obbelia.android.lib.model.OfferItem;
import com.obbelia.android.lib.model.ServiceConfig;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class OfferParser {
	/**
	 * Instance state for one parse call: parse replaces it at the start, parseApps appends to it,
	 * and parse turns it into the returned array.
	 */
	private List<OfferItem> offers;
    private ServiceConfig config;
    private Context context;

    /**
     * config receives the error text and trigger found while parsing. context is only passed on to
     * MoAction.fromXml.
     */
    public OfferParser(Context context, ServiceConfig config) {
        this.context = context;
        this.config = config;
    }

    public OfferItem[] parse(InputStream in) throws IOException {
        try {
            XmlPullParserFactory pullParserFactory;
            pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            // A null encoding lets the pull parser take the encoding from the XML declaration or
            // use its default.
            parser.setInput(in, null);
            offers = new ArrayList<OfferItem>();
            parseDocument(parser);
            // The array is sized to the list, so toArray fills it in place and returns the same
            // array, in document order of the app elements.
            OfferItem[] result = new OfferItem[offers.size()];
            new StringBuilder().append("OfferParser: ").append(offers.size()).append(" offers found")
                    .toString();

            return offers.toArray(result);

        } catch (Exception e) {
            e.printStackTrace();
            // IOException passes through unchanged. Anything else, such as XmlPullParserException
            // or a runtime error, is rethrown as PaymentException with code -5 and its message
            // prefixed by "reason: ".
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new PaymentException(false, -5,
                        new StringBuilder("reason: ").append(e.getMessage()).toString());
            }
        }
    }

    /**
     * Each nesting level advances with parser.next() at the bottom of its loop. Once
     * offers_response is seen, its loop, and likewise the loop for offers, runs until END_DOCUMENT
     * rather than until that element's end tag. Everything after that point in the document is
     * therefore scanned at that inner level.
     */
    private void parseDocument(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("offers_response")) {
                    event = parser.next();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("error")) {
                                // nextText reads the element's text and leaves the parser on the
                                // error element's END_TAG, so the next() below moves past it.
                                config.setOffersError(parser.nextText());
                            } else if (parser.getName().equalsIgnoreCase("offers")) {
                                event = parser.next();
                                while (event != XmlPullParser.END_DOCUMENT) {
                                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                                        // The event element is read in three steps. The parser
                                        // first moves one event past the start tag.
                                        // MoAction.parseTrigger then reads the trigger. Finally,
                                        // the children of event are read until an END_TAG stops
                                        // the loop.
                                        if (parser.getName().equalsIgnoreCase("event")) {
                                            event = parser.next();
                                            TriggerAction trigger = MoAction.parseTrigger(parser);
                                            while (event != XmlPullParser.END_DOCUMENT
                                                    && event != XmlPullParser.END_TAG) {
                                                if (parser.getEventType() == XmlPullParser.START_TAG) {
                                                    if (parser.getName().equalsIgnoreCase("action")) {
                                                        Action action = MoAction.fromXml(context, parser);
                                                        new StringBuilder()
                                                                .append("Action: ")
                                                                .append(action.getName())
                                                                .toString();
                                                        // The depth is taken after fromXml returns. The loop
                                                        // below then reads up to the END_TAG at that same
                                                        // depth and collects every params block inside,
                                                        // however deeply nested.
                                                        final int depth = parser.getDepth();
                                                        event = parser.next();
                                                        while (event != XmlPullParser.END_DOCUMENT
                                                                && (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
                                                            if (parser.getEventType() == XmlPullParser.START_TAG
                                                                    && parser.getName().equalsIgnoreCase(
                                                                    "params")) {
                                                                parseParams(parser, action);
                                                            }
                                                            event = parser.next();
                                                        }
                                                        if (action != null) {
                                                            trigger.addReaction(action);
                                                        }
                                                    } else {
                                                        skipElement(parser);
                                                    }
                                                }
                                                event = parser.next();
                                            }
                                            // Stored even when no action was added to the trigger.
                                            // Each event element makes its own setOfferTrigger
                                            // call.
                                            config.setOfferTrigger(trigger);
                                        } else if (parser.getName().equalsIgnoreCase("apps")) {
                                            // parseApps consumes the apps element up to its own
                                            // END_TAG, so the next() below moves to the following
                                            // sibling.
                                            parseApps(parser);
                                        } else {
                                            skipElement(parser);
                                        }
                                    }
                                    event = parser.next();
                                }
                            } else {
                                skipElement(parser);
                            }
                        }
                        event = parser.next();
                    }
                } else {
                    skipElement(parser);
                }
            }
            event = parser.next();
        }
    }

    /**
     * Reads the param children of a params element and adds one ActionParam per param to the
     * action. The name and value attributes are passed as read, so they may be null. required is
     * true only when Boolean.parseBoolean accepts the text, meaning "true" in any case. A missing
     * or other value gives false.
     */
    private static void parseParams(XmlPullParser parser, Action action)
            throws IOException, XmlPullParserException {
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("param")) {
                    final String name = parser.getAttributeValue(null, "name");
                    final String value = parser.getAttributeValue(null, "value");
                    final String requiredText = parser.getAttributeValue(null, "required");
                    final boolean required = requiredText != null
                            && Boolean.parseBoolean(requiredText);
                    action.addParam(new ActionParam(name, value, required));
                    // Moves to the param's own END_TAG, so that tag does not end the loop above.
                    // The next END_TAG reached is then the one for params.
                    skipElement(parser);
                }
            }
            event = parser.next();
        }
    }

    /**
     * Builds one OfferItem per app element and appends it to offers. Its id, price_code and
     * credits come from attributes, and its text fields come from child elements. Other children
     * of apps are skipped.
     */
    private void parseApps(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event = parser.next();
        while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("app")) {
                    OfferItem offer;
                    offer = new OfferItem();
                    offer.setGuid(parser.getAttributeValue(null, "id"));
                    offer.setPriceCode(parser.getAttributeValue(null, "price_code"));
                    try {
                        // credits must be a plain integer. For example, "50" gives 50, while
                        // "50.0", an empty value or a missing attribute makes parseInt throw, and
                        // the whole parse fails.
                        offer.setCreditAmount(Integer.parseInt(parser.getAttributeValue(null,
                                "credits")));
                    } catch (NumberFormatException e) {
                        throw new PaymentException(false, -5,
                                "offers_response/apps/app@credits should be integer value");
                    }
                    event = parser.next();
                    while (event != XmlPullParser.END_DOCUMENT && event != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                            if (parser.getName().equalsIgnoreCase("title")) {
                                offer.setName(parser.nextText().trim());
                                new StringBuilder().append("OfferParser: offer name - ")
                                        .append(offer.getName()).toString();
                            } else if (parser.getName().equalsIgnoreCase("description")) {
                                offer.setDescription(parser.nextText().trim());
                                new StringBuilder().append("OfferParser: offer description - ")
                                        .append(offer.getDescription()).toString();
                            } else if (parser.getName().equalsIgnoreCase("category")) {
                                // The category text is read and discarded, which leaves the parser
                                // on its END_TAG like the other text fields.
                                parser.nextText();
                            } else if (parser.getName().equalsIgnoreCase("download_url")) {
                                offer.setUrl(parser.nextText().trim());
                            } else if (parser.getName().equalsIgnoreCase("image_url")) {
                                offer.setIconUrl(parser.nextText().trim());
                            } else {
                                skipElement(parser);
                            }
                        }
                        event = parser.next();
                    }
                    // Added after all children are read. Fields with no matching child are left as
                    // OfferItem sets them by default.
                    offers.add(offer);
                } else {
                    skipElement(parser);
                }
            }
            event = parser.next();
        }
    }

    /**
     * Advances the parser up to the element's own end tag or the end of the document.
     */
    private static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Depth is tracked, so the end tags of the element's children do not stop it.
        final int depth = parser.getDepth();
        int event = parser.next();
        // For <app><title/></app> started at app with depth 2, the title END_TAG arrives at depth
        // 3 and is passed over. The app END_TAG arrives at depth 2 and stops the loop.
        while (event != XmlPullParser.END_DOCUMENT && (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            event = parser.next();
        }
    }
}
