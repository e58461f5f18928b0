/*
 * Reads a payment reply as XML with a pull parser and applies it to the message and service given
 * to the constructor. A payment element marked final only has its status mapped to a status text.
 * Otherwise every later action element is parsed and registered on the service, with a cancel
 * action kept apart, and each event element becomes a trigger whose nested actions are its
 * reactions. parseAction and parseParams move the shared parser forward and must leave it on the
 * end tag of the element they read, because the calling loops resume with next and stop at end
 * tags.
 */
package com.obbelia.android;

import android.content.Context;

import com.obbelia.android.lib.model.ActionFactory;
import com.obbelia.android.lib.model.Message;
import com.obbelia.android.lib.model.ServiceConfig;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser of response from Obbelia payment API.
 * 
 */
public final class PaymentResponseParser
{
    private Context context;
    private ServiceConfig service;
    private Message message;

    public PaymentResponseParser(Context context, ServiceConfig service, Message message)
    {
        this.context = context;
        this.service = service;
        this.message = message;
    }

    /**
     * Parses the XML response from payment HTTP POST message
     * 
     * @param stream
     *            where the XML document is read from.
     * @throws IOException
     */
    public final void parse(InputStream stream) throws IOException
    {
        // Tag names are matched ignoring case throughout; passing a null encoding lets the parser
        // detect it from the input.
        try
        {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(stream, null);
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT)
            {
                if (parser.getEventType() == XmlPullParser.START_TAG)
                {
                    if (parser.getName().equalsIgnoreCase("payment"))
                    {
                        final String paymentStatus = parser.getAttributeValue(null, "status");
                        // Only the text true, in any case, counts as final; a missing attribute
                        // gives false and sends the payment down the action branch.
                        final boolean isFinalStatus = Boolean.parseBoolean(parser.getAttributeValue(null, "final"));
                        if (isFinalStatus)
                        {
                            message.applyStatusText(toPaymentStatus(paymentStatus));
                        }
                        else
                        {
                            // This loop runs to the end of the document, so every action or events
                            // element after the payment start tag is collected, whether nested in
                            // the payment or not.
                            eventType = parser.getEventType();
                            while (eventType != XmlPullParser.END_DOCUMENT)
                            {
                                if (parser.getEventType() == XmlPullParser.START_TAG)
                                {
                                    if (parser.getName().equalsIgnoreCase("action"))
                                    {
                                        Action action = parseAction(parser);
                                        if (action != null)
                                        {
                                            // An action named cancel, in any case, replaces the
                                            // service's cancel action; every other action at this
                                            // level goes to addDcbAction.
                                            if ("cancel".equalsIgnoreCase(action.getName()))
                                            {
                                                service.setCancelAction(action);
                                            }
                                            else
                                            {
                                                service.addDcbAction(action);
                                            }
                                        }
                                    }
                                    else if (parser.getName().equalsIgnoreCase("events"))
                                    {
                                        eventType = parser.getEventType();
                                        // Stops at the first end tag, which is the closing events
                                        // tag as long as each event handled below leaves the
                                        // parser on its own closing tag.
                                        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                        {
                                            if (parser.getEventType() == XmlPullParser.START_TAG)
                                            {
                                                if (parser.getName().equalsIgnoreCase("event"))
                                                {
                                                    eventType = parser.getEventType();
                                                    // The trigger is built from the event start tag
                                                    // before its children are read, and is added to the
                                                    // service after the loop even when it collected no
                                                    // reactions.
                                                    TriggerAction trigger = MoAction.parseTrigger(parser);
                                                    while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                                                    {
                                                        if (parser.getEventType() == XmlPullParser.START_TAG)
                                                        {
                                                            if (parser.getName().equalsIgnoreCase("action"))
                                                            {
                                                                Action action = parseAction(parser);
                                                                if (action != null)
                                                                {
                                                                    trigger.addReaction(action);
                                                                }
                                                            }
                                                        }
                                                        eventType = parser.next();
                                                    }
                                                    service.addDcbAction(trigger);
                                                }
                                            }
                                            eventType = parser.next();
                                        }
                                    }
                                }
                                eventType = parser.next();
                            }
                        }
                    }
                }
                eventType = parser.next();
            }
        }
        catch (Exception e)
        {
            // Read errors pass through unchanged; any other exception, including a
            // NullPointerException when a final payment has no status attribute, becomes a
            // PaymentException with code -5 carrying the original message.
            if (e instanceof IOException)
            {
                throw (IOException) e;
            }
            else
            {
                throw new PaymentException(false, -5, "reason: " + e.getMessage());
            }
        }
    }
    
    private Action parseAction(XmlPullParser parser) throws IOException, XmlPullParserException
    {
        // Actions the factory recognises are built entirely by it, and the params loop below does
        // not run for them.
        if (ActionFactory.handles(parser))
        {
            return ActionFactory.fromParser(context, service, parser);
        }

        Action action = MoAction.fromXml(context, parser);
        // Action description text, built but not logged.
        new StringBuilder("Action: ").append(action.getName()).toString();
        if (action instanceof DcbDialogAction)
        {
            // The dialog action has read its element through its end tag already.
            return action;
        }
        // The recorded depth lets the loop pass over nested end tags: it stops only on an end tag
        // at this depth or shallower. If the parser is on an action start tag at depth 3, the end
        // tags of params (4) and param (5) are skipped and the action's own end tag at depth 3
        // ends the loop.
        int depth = parser.getDepth();
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || parser.getDepth() > depth))
        {
            eventType = parser.getEventType();
            if (eventType == XmlPullParser.START_TAG)
            {
                if (parser.getName().equalsIgnoreCase("params"))
                {
                    parseParams(parser, action);
                }
            }
            eventType = parser.next();
        }
        return action;
    }
    
    private static void parseParams(XmlPullParser parser, Action action) throws XmlPullParserException, IOException
    {
        // Begins just after the params start tag and stops at the first end tag, the closing
        // params tag when each param below consumes its own end tag.
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() == XmlPullParser.START_TAG)
            {
                if (parser.getName().equalsIgnoreCase("param"))
                {
                    String name = parser.getAttributeValue(null, "name");
                    String value = parser.getAttributeValue(null, "value");
                    String requiredText = parser.getAttributeValue(null, "required");
                    // Missing or any text other than true, in any case, makes the param optional.
                    boolean required = ((requiredText != null) && Boolean.parseBoolean(requiredText));
                    action.addParam(new ActionParam(name, value, required));
                    eventType = parser.next();
                    // Advances to the param's end tag, so any content inside a param is ignored.
                    while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG)
                    {
                        eventType = parser.next();
                    }
                }
            }
            eventType = parser.next();
        }
    }
    
    /**
     * Matches ignoring case: ok gives CONFIRMED, failed gives BILLFAIL, and any other value, for
     * example pending, gives NOTCONFIRMED.
     */
    public static String toPaymentStatus(String responseStatus)
    {
        if (responseStatus.equalsIgnoreCase("ok"))
            return "CONFIRMED";
        else if (responseStatus.equalsIgnoreCase("failed"))
            return "BILLFAIL";
        else
            return "NOTCONFIRMED";
    }
}
