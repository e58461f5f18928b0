/*
 * Turns action descriptions into Action objects, either from a Bundle keyed by a type string or
 * from an XML action element read through XmlPullParser. parseAction reads the element's
 * attributes into a typed action, then walks its children: params blocks go to parseParams and
 * parseParam, and actions blocks go to parseActions, which calls parseAction again for each nested
 * action. Collected params are attached once the element is fully read, and nested actions fill
 * the list a ui_predefined action was built with. An http_request's response attribute becomes an
 * int through parseResponseType, which falls back to a caller-supplied default.
 */
package com.obbelia.android.lib.model;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;

import com.obbelia.android.Action;
import com.obbelia.android.ActionParam;
import com.obbelia.android.DcbDialogAction;
import com.obbelia.android.Logger;
import com.obbelia.android.MoAction;
import com.obbelia.android.PaymentAction;
import com.obbelia.android.PredefinedAction;
import com.obbelia.android.ProcessingAction;
import com.obbelia.android.TriggerAction;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ActionFactory {

    public static Action fromBundle(Context context,
                                    ServiceConfig actionContext,
                                    Bundle bundle) {
        // The type under this key is matched case-insensitively against seven names; a missing key
        // or any other value reaches the throw below. Unlike parseAction, this path also rebuilds
        // "trigger" actions.
        String type = bundle.getString("com.obbelia.android.bundle.TYPE");
        if ("http_request".equalsIgnoreCase(type)) {
            return new HttpRequestAction(context, actionContext, bundle);
        } else if ("payment".equalsIgnoreCase(type)) {
            return new PaymentAction(bundle);
        } else if ("trigger".equalsIgnoreCase(type)) {
            return new TriggerAction(context, actionContext, bundle);
        } else if ("mo".equalsIgnoreCase(type)) {
            return new MoAction(bundle);
        } else if ("ui_prompt".equalsIgnoreCase(type)) {
            return new ProcessingAction(bundle);
        } else if ("ui_dialog".equalsIgnoreCase(type)) {
            return new DcbDialogAction(bundle);
        } else if ("ui_predefined".equalsIgnoreCase(type)) {
            return new PredefinedAction(context, actionContext, bundle);
        }
        throw new IllegalArgumentException("xpp contains an unknown action");
    }

    /**
     * True for the actions only this factory makes: ui_predefined, and an http_request whose reply
     * is a card reply (CCB_XML). The service parsers hand these over here.
     */
    public static boolean handles(XmlPullParser xpp) {
        // A missing attribute yields null, which equalsIgnoreCase treats as no match, so an
        // element with neither attribute returns false; type="UI_PREDEFINED" or response="ccb_xml"
        // return true.
        return "ui_predefined".equalsIgnoreCase(xpp.getAttributeValue(null, "type"))
               || "CCB_XML".equalsIgnoreCase(xpp.getAttributeValue(null, "response"));
    }

    public static Action fromParser(Context context,
                                    ServiceConfig actionContext,
                                    XmlPullParser xpp) {
        // Top-level actions fall back to response type 1 when the response attribute is missing or
        // unmatched.
        return parseAction(context, actionContext, xpp, 1);
    }

    public static Action parseAction(Context context,
                                     ServiceConfig actionContext,
                                     XmlPullParser xpp,
                                     int defaultResponse) {
        // Expects the parser on the action's START_TAG and leaves it on the matching END_TAG or at
        // END_DOCUMENT, which lets parseActions keep scanning siblings. A ui_dialog is the
        // exception: it returns straight after DcbDialogAction reads the parser and skips the scan
        // below.
        String type = xpp.getAttributeValue(null, "type");
        Action action = null;
        List<ActionParam> params = null;
        List<Action> actions = null;
        if ("http_request".equalsIgnoreCase(type)) {
            String url = xpp.getAttributeValue(null, "url");
            String method = xpp.getAttributeValue(null, "method");
            String name = xpp.getAttributeValue(null, "name");
            String responseStr = xpp.getAttributeValue(null, "response");
            int responseType = parseResponseType(responseStr, defaultResponse);
            action = new HttpRequestAction(context, actionContext, url, method,
                                      name, responseType);
        } else if ("payment".equalsIgnoreCase(type)) {
            String resultName = xpp.getAttributeValue(null, "name");
            String resultCode = xpp.getAttributeValue(null, "status");
            action = new PaymentAction(resultName, resultCode);
        } else if ("mo".equalsIgnoreCase(type)) {
            String resultName = xpp.getAttributeValue(null, "name");
            String shortCode = xpp.getAttributeValue(null, "shortcode");
            String keyword = xpp.getAttributeValue(null, "content");
            action = new MoAction(resultName, shortCode, keyword);
        } else if ("ui_prompt".equalsIgnoreCase(type)) {
            String resultName = xpp.getAttributeValue(null, "name");
            String destParam = xpp.getAttributeValue(null, "param");
            String regex = xpp.getAttributeValue(null, "pattern");
            String label = xpp.getAttributeValue(null, "label");
            String errorLabel = xpp.getAttributeValue(null, "error_label");
            String displayError = xpp.getAttributeValue(null, "display_error");
            // remember defaults to true and changes only when the attribute is non-empty;
            // Boolean.parseBoolean gives true only for "true" in any case, so "yes" or "1" turn it
            // off.
            boolean remember = true;
            String rememberValue = xpp.getAttributeValue(null, "remember");
            if (!TextUtils.isEmpty(rememberValue)) {
                remember = Boolean.parseBoolean(rememberValue);
            }
            // A non-numeric input_type such as "abc" is logged and leaves TYPE_CLASS_TEXT in
            // place; a number is passed through without range checks.
            int inputType = InputType.TYPE_CLASS_TEXT;
            String inputTypeValue = xpp.getAttributeValue(null, "input_type");
            if (!TextUtils.isEmpty(inputTypeValue)) {
                try {
                    inputType = Integer.parseInt(inputTypeValue);
                } catch (NumberFormatException e) {
                    Logger.errorWithThrowable("invalid inputType:" + inputTypeValue, e);
                }
            }
            action = new ProcessingAction(resultName, destParam, regex, label, errorLabel,
                                 displayError, remember, inputType);
        } else if ("ui_dialog".equalsIgnoreCase(type)) {
            try {
                // On any exception the error is only logged, action stays null and the scan below
                // still runs, so the caller gets null for a ui_dialog that fails to build.
                return new DcbDialogAction(xpp);
            } catch (Exception e) {
                Logger.logException(e);
            }
        } else if ("ui_predefined".equalsIgnoreCase(type)) {
            String resultName = xpp.getAttributeValue(null, "name");
            // The same list is handed to PredefinedAction and later filled by an actions block in
            // the scan, because actions is already non-null there.
            actions = new ArrayList<Action>();
            action = new PredefinedAction(resultName, actions);
        } else {
            // Also reached for a missing type and for "trigger", which this method has no branch
            // for; the exception is not caught here and goes to the caller.
            throw new IllegalArgumentException("xpp contains an unknown action " + type);
        }

        // forward to close tag or end of document
        try {
            // The loop stops at the first END_TAG it sees, so it lands on the action's own closing
            // tag only because parseParams and parseActions each consume their block up to its end
            // tag.
            int evtType = xpp.next();
            while (evtType != XmlPullParser.END_DOCUMENT &&
                   evtType != XmlPullParser.END_TAG) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    if (xpp.getName().equalsIgnoreCase("params")) {
                        if (params == null) {
                            params = new ArrayList<ActionParam>();
                        }
                        parseParams(context, actionContext, xpp, params);
                    } else if (xpp.getName().equalsIgnoreCase("actions")) {
                        if (actions == null) {
                            actions = new ArrayList<Action>();
                        }
                        parseActions(context, actionContext, xpp, actions);
                    }
                }
                evtType = xpp.next();
            }
        } catch (Exception e) {
            // Parse errors in the children only log a warning; the action is still returned with
            // whatever params were gathered before the failure.
            Logger.warn("ActionFactory.getAction: " + e.getMessage());
        }

        // Params are attached only after the whole element is read, in document order; when action
        // is null they are dropped.
        if (action != null && params != null) {
            for (int i = 0; i < params.size(); ++i) {
                action.addParam(params.get(i));
            }
        }
        return action;
    }

    private static void parseActions(Context context,
                                     ServiceConfig actionContext,
                                     XmlPullParser xpp, List<Action> out)
            throws XmlPullParserException, IOException {
        // forward to close tag or end of document
        int evtType = xpp.next();
        while (evtType != XmlPullParser.END_DOCUMENT &&
               evtType != XmlPullParser.END_TAG) {
            if (xpp.getEventType() == XmlPullParser.START_TAG &&
                xpp.getName().equalsIgnoreCase("action")) {
                // Nested actions fall back to response type 3. Each recursive call returns on that
                // action's end tag, so scanning resumes at the next sibling and stops at the end
                // tag of the actions block.
                out.add(ActionFactory
                    .parseAction(context, actionContext, xpp, 3));
            }
            evtType = xpp.next();
        }
    }

    private static void parseParams(Context context,
                                    ServiceConfig actionContext,
                                    XmlPullParser xpp,
                                    List<ActionParam> out)
            throws XmlPullParserException, IOException {
        // forward to close tag or end of document
        int evtType = xpp.next();
        while (evtType != XmlPullParser.END_DOCUMENT &&
               evtType != XmlPullParser.END_TAG) {
            // Only param elements are read; each parseParam call consumes up to that param's end
            // tag, so the next END_TAG seen here closes the params block.
            if (xpp.getEventType() == XmlPullParser.START_TAG &&
                xpp.getName().equalsIgnoreCase("param")) {
                ActionFactory.parseParam(context, actionContext, xpp, out);
            }
            evtType = xpp.next();
        }
    }

    private static void parseParam(Context context, ServiceConfig actionContext,
                                   XmlPullParser xpp, List<ActionParam> out)
            throws XmlPullParserException, IOException {
        String name = xpp.getAttributeValue(null, "name");
        String value = xpp.getAttributeValue(null, "value");
        String requiredValue = xpp.getAttributeValue(null, "required");
        String regex = xpp.getAttributeValue(null, "regex");
        Pattern pattern = null;
        // An empty or uncompilable regex leaves pattern null; a PatternSyntaxException is dropped
        // without logging.
        if (!TextUtils.isEmpty(regex)) {
            try {
                pattern = Pattern.compile(regex);
            } catch (PatternSyntaxException e) {}
        }
        // required is true only for the text "true" in any case; a missing or other value gives
        // false.
        out.add(new ActionParam(name, value, (requiredValue != null &&
                                                  Boolean.parseBoolean(requiredValue)),
                                    pattern));

        // forward to close tag or end of document
        int evtType = xpp.next();
        // Skips to the param's end tag; for a self-closing param element the parser reports
        // END_TAG at once, so the loop body never runs.
        while (evtType != XmlPullParser.END_DOCUMENT &&
               evtType != XmlPullParser.END_TAG) {
            evtType = xpp.next();
        }
    }

    public static TriggerAction parseTrigger(XmlPullParser xpp) {
        // Reads only the type and pattern attributes and does not move the parser, so the caller
        // must advance past the element itself.
        String trigger = xpp.getAttributeValue(null, "type");
        String content = xpp.getAttributeValue(null, "pattern");
        return new TriggerAction(trigger, content);
    }

//========================================================================

    private static int parseResponseType(String responseValue, int defaultResponse) {
        // Maps the response attribute case-insensitively: DCB_XML to 1, CCB_XML to 3, UNKNOWN to
        // 0; null or anything else falls back to defaultResponse, so a missing attribute yields 1
        // through fromParser and 3 inside an actions block.
        if ("DCB_XML".equalsIgnoreCase(responseValue)) {
            return 1;
        } else if ("CCB_XML".equalsIgnoreCase(responseValue)) {
            return 3;
        } else if ("UNKNOWN".equalsIgnoreCase(responseValue)) {
            return 0;
        }
        return defaultResponse;
    }
}
