/*
 * Reads an XML reply from a stream with a pull parser, writing any final status into the shared
 * Message and keeping the title, message, track details and next action for the getters. Call
 * parse once per stream before reading the getters, which return null for any tag the reply
 * lacked. When a tag appears more than once, the last one read is kept.
 */
package com.obbelia.android.lib.model;

import android.content.Context;

import com.obbelia.android.Action;
import com.obbelia.android.PaymentException;
import com.obbelia.android.PaymentResponseParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser of the reply to an action's request: a final payment status, the title and message
 * to show, the track details and the next action.
 */
public final class ResponseParser
{
    private Context context;
    private ServiceConfig service;
    /**
     * The payment record that a final status is written into, so the caller sees the change on its
     * own Message.
     */
    private Message payment;
    private Action nextAction;
    private String message;
    private String title;
    private String trackDetails;

    public ResponseParser(Context context, ServiceConfig service, Message payment)
    {
        this.context = context;
        this.service = service;
        this.payment = payment;
    }

    /**
     * Reads &lt;payment status="ok|failed|..." final="true"/&gt; (as the payment response does),
     * &lt;title&gt;, &lt;message&gt;, &lt;track_details&gt; and one &lt;action&gt;, in any order
     * and at any depth.
     */
    public final void parse(InputStream stream) throws IOException
    {
        try
        {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            // A null encoding lets the pull parser detect the stream's encoding itself.
            parser.setInput(stream, null);
            // Every event up to the end of the document is visited, but only start tags are acted
            // on, so nesting depth and tag order do not matter.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
            {
                if (eventType != XmlPullParser.START_TAG)
                {
                    continue;
                }
                String name = parser.getName();
                if (name.equalsIgnoreCase("payment"))
                {
                    // Boolean.parseBoolean is false for a missing attribute or anything but "true"
                    // in any case, so a non-final payment tag leaves the status untouched.
                    if (Boolean.parseBoolean(parser.getAttributeValue(null, "final")))
                    {
                        payment.applyStatusText(PaymentResponseParser.toPaymentStatus(parser.getAttributeValue(null, "status")));
                    }
                }
                else if (name.equalsIgnoreCase("title"))
                {
                    // nextText reads the element's text and leaves the parser on its end tag; an
                    // element with child tags throws here and ends up as code -5.
                    title = parser.nextText();
                }
                else if (name.equalsIgnoreCase("message"))
                {
                    message = parser.nextText();
                }
                else if (name.equalsIgnoreCase("track_details"))
                {
                    trackDetails = parser.nextText();
                }
                else if (name.equalsIgnoreCase("action"))
                {
                    // The factory is handed the parser at the action's start tag, and the loop
                    // resumes from wherever the factory leaves it.
                    nextAction = ActionFactory.fromParser(context, service, parser);
                }
            }
        }
        catch (Exception e)
        {
            // As in the payment response: IOException passes as is, anything else is code -5.
            if (e instanceof IOException)
            {
                throw (IOException) e;
            }
            // parse declares only IOException, so PaymentException must be unchecked, and callers
            // have to expect it beside IOException.
            throw new PaymentException(false, -5, "reason: " + e.getMessage());
        }
    }

    public final Action getNextAction()
    {
        return nextAction;
    }

    public final String getMessage()
    {
        return message;
    }

    public final String getTitle()
    {
        return title;
    }

    public final String getTrackDetails()
    {
        return trackDetails;
    }
}
