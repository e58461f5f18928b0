/*
 * Turns a service settings XML stream into the ServiceConfig created by the constructor, using a
 * pull parser. parse looks for the mobile_inapp_response root, rejects unsupported versions and
 * nonzero status codes, and hands the service element to readService, which fills in the config's
 * fields, prices, carrier-billing actions and texts. Each reader loop calls next() until it meets
 * an END_TAG at its own level, which works only because each child start tag is fully consumed
 * first by skipElement, nextText or a nested loop. setSku, called before parse, limits which price
 * entries are kept, and failures surface as PaymentException.
 */
package com.obbelia.android;

import android.content.Context;
import android.text.TextUtils;

import com.obbelia.android.lib.model.ActionFactory;
import com.obbelia.android.lib.model.Widget;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class ResponseParser {

  /**
   * Compared case-insensitively with the root's version attribute, and listed in the -6 error
   * message.
   */
  private static final String[] SUPPORTED_VERSIONS = {"6.0", "7.0", "8.0"};

  /**
   * Created once in the constructor, so each parse call writes into and returns this same
   * instance.
   */
  private com.obbelia.android.lib.model.ServiceConfig service;
  private Context context;
  /**
   * Set through setSku; when it is non-empty, only price entries with a matching sku attribute are
   * added.
   */
  private String sku;
  private String expectedChecksum;

  /**
   * readService later requires the response's service id attribute to equal serviceId.
   */
  public ResponseParser(Context context, String serviceId, String appId) {
    service = new com.obbelia.android.lib.model.ServiceConfig(serviceId, appId);
    this.context = context;
  }

  /**
   * The checksum SmallServicePoller expects of the bundled service XML; it is only kept here.
   */
  public final void setExpectedChecksum(String expectedChecksum) {
    this.expectedChecksum = expectedChecksum;
  }

  /**
   * Read response from InputStream, parse xml-content and fill up the service configuration with fields.
   * Throws PaymentException if response is invalid, contains an error status or has an API version
   * that is not supported.
   * @param response input stream with service settings response
   * @return result service configuration object
   */
  public final com.obbelia.android.lib.model.ServiceConfig parse(InputStream response) throws PaymentException {
    try {
      XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
      // A null encoding lets the parser detect the encoding from the stream.
      parser.setInput(response, null);

      int eventType = parser.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (parser.getEventType() == XmlPullParser.START_TAG) {
          if (parser.getName().equalsIgnoreCase("mobile_inapp_response")) {
            String version = parser.getAttributeValue(null, "version");
            boolean supported = false;
            for (String v : SUPPORTED_VERSIONS) {
              // A missing version attribute is null and never matches, so it fails as unsupported.
              if (v.equalsIgnoreCase(version)) {
                supported = true;
                break;
              }
            }
            if (!supported) {
              // Thrown inside the try, but the PaymentException catch below rethrows it unchanged.
              throw new PaymentException(true, -6, "small XML has version="+version+", supported="+ TextUtils.join(",", SUPPORTED_VERSIONS));
            }
            // Reads children until the END_TAG of mobile_inapp_response; each child handler must
            // leave the parser on its own END_TAG so that this loop sees the parent's end tag and
            // not a child's.
            int responseEvent = parser.next();
            while (responseEvent != XmlPullParser.END_DOCUMENT && responseEvent != XmlPullParser.END_TAG) {
              if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase("status")) {
                  // A missing or non-numeric code makes parseInt throw, which surfaces as a -5
                  // PaymentException and not as a status error.
                  int code = Integer.parseInt(parser.getAttributeValue(null, "code"));
                  if (code != 0) {
                    String message = parser.getAttributeValue(null, "message");
                    // A nonzero code stops parsing at once, carrying that code and the element's
                    // message attribute.
                    throw new PaymentException(true, code, message);
                  } else {
                    // Code 0 means success, and the element's content is skipped.
                    skipElement(parser);
                  }
                } else if (parser.getName().equalsIgnoreCase("service")) {
                  readService(parser);
                } else if (parser.getName().equalsIgnoreCase("widget")) {
                  // Writes a static flag, so the value outlives this parser; enabled defaults to
                  // true when the attribute is absent.
                  Widget.enabled = Util.getBooleanAttribute(parser, "enabled", true);
                  skipElement(parser);
                } else {
                  logUnexpectedTag(parser, "readMobileInappResponse");
                }
              }
              responseEvent = parser.next();
            }
          } else {
            // document root only contains <mobile_inapp_response> elements
            logUnexpectedTag(parser, "readDocument");
          }
        }
        eventType = parser.next();
      }

      /*
       * At the end of loop, check if SKU was found and is gathered.
       */
      if (!TextUtils.isEmpty(sku)) {
        // A set SKU that matched no price is only logged; parsing still succeeds with a price
        // count of zero.
        if (service.getPriceCount() == 0) {
          Logger.error("Product with SKU = " + sku + " isn't found.");
        }
      }

      // Runs after all elements are read; anything it throws goes through the catches below.
      service.validate();

      return service;
    } catch (PaymentException e) {
      throw e;
    } catch (Exception e) {
      // IOException is rethrown as it is through sneakyThrow, even though parse declares only
      // PaymentException. Any other exception, such as XmlPullParserException,
      // NumberFormatException or ClassCastException, becomes PaymentException(false, -5) carrying
      // its message.
      if (e instanceof IOException) throw sneakyThrow(e);
      throw new PaymentException(false, -5, "reason: "+e.getMessage());
    }
  }

  private void readService(XmlPullParser parser) throws XmlPullParserException, IOException {
    String serviceId = parser.getAttributeValue(null, "id");
    // This setting and the translation switch below are applied before the ID check, so they take
    // effect even when that check throws.
    service.setEnablePendingText(!Util.getBooleanAttribute(parser, "pending_text_disabled", false));

    int translationVersion = Util.getIntAttribute(parser, "translation", -1);
    // The attribute defaults to -1, so resources are switched only when a version of 0 or more is
    // given.
    if (translationVersion >= 0) {
      ResourceLoader.switchToVersion(context, translationVersion);
    }

    // A missing id attribute is null and also fails this check, giving a -3 PaymentException.
    if (!service.getServiceId().equals(serviceId)) {
      throw new PaymentException(true, -3, "Service ID does not match the one received from server. discarding.");
    }

    int eventType = parser.next();

    // The same end-tag rule as in parse applies: each branch must leave the parser on the END_TAG
    // of the child it handled.
    while (eventType != XmlPullParser.END_DOCUMENT && eventType != XmlPullParser.END_TAG) {
      if (parser.getEventType() == XmlPullParser.START_TAG) {
        if (parser.getName().equalsIgnoreCase("country")) {
          // Boolean.parseBoolean gives false for a missing virtual_credit_sales attribute.
          service.setVirtualCreditSales(Boolean.parseBoolean(parser.getAttributeValue(null, "virtual_credit_sales")));
          service.setCreditName(parser.getAttributeValue(null, "virtual_credit_name"));
          service.setVat(parser.getAttributeValue(null, "vat"));
          service.setTimeout(Util.getLongAttribute(parser, "timeout"));
          skipElement(parser);
        } else if (parser.getName().equalsIgnoreCase("prices")) {
          int pricesEvent = parser.next();
          while (pricesEvent != XmlPullParser.END_DOCUMENT && pricesEvent != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
              if (parser.getName().equalsIgnoreCase("price")) {
                // Built from this element's attributes and children, then kept or dropped by the
                // SKU filter once its END_TAG is reached.
                com.obbelia.android.lib.model.ServiceSettings settings = new com.obbelia.android.lib.model.ServiceSettings();
                settings.setProductId(parser.getAttributeValue(null, "amount"));
                settings.setProductName(parser.getAttributeValue(null, "currency"));
                settings.setPrice(parser.getAttributeValue(null, "code"));
                settings.setTaxIncluded(Boolean.parseBoolean(parser.getAttributeValue(null, "vat_included")));
                settings.setCurrency(parser.getAttributeValue(null, "display"));
                // The sku attribute is stored through setConfirmMessage, and the filter below
                // reads it back with getConfirmMessage, so these two must stay paired.
                settings.setConfirmMessage(parser.getAttributeValue(null, "sku"));

                int priceEvent = parser.next();
                while (priceEvent != XmlPullParser.END_DOCUMENT && priceEvent != XmlPullParser.END_TAG) {
                  if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if (parser.getName().equalsIgnoreCase("message_profile")) {
                      settings.setDescription(parser.getAttributeValue(null, "shortcode"));
                      settings.setTitle(parser.getAttributeValue(null, "keyword"));

                      // confirmation_profile is the only child read here; others are logged and
                      // skipped.
                      int profileEvent = parser.next();
                      while (profileEvent != XmlPullParser.END_DOCUMENT && profileEvent != XmlPullParser.END_TAG) {
                        if (parser.getEventType() == XmlPullParser.START_TAG) {
                          if (parser.getName().equalsIgnoreCase("confirmation_profile")) {
                            settings.setChannel(parser.getAttributeValue(null, "failed_pattern"));
                            settings.setCategory(parser.getAttributeValue(null, "confirmation_pattern"));
                            skipElement(parser);
                          } else {
                            logUnexpectedTag(parser, "readMessageProfile");
                          }
                        }
                        profileEvent = parser.next();
                      }
                    } else if (parser.getName().equalsIgnoreCase("credits")) {
                      settings.setRawPrice(parser.getAttributeValue(null, "amount"));
                      settings.setSubtitle(parser.getAttributeValue(null, "name"));
                      settings.setTemplate(parser.getAttributeValue(null, "display"));
                      settings.setShortCode(parser.getAttributeValue(null, "description"));
                      // multiplier defaults to true when it is absent.
                      settings.setPriceRounding(Util.getBooleanAttribute(parser, "multiplier", true));
                      skipElement(parser);
                    } else if (parser.getName().equalsIgnoreCase("opt_in_profile")) {
                      settings.setLabel(parser.getAttributeValue(null, "shortcode"));
                      settings.setImageUrl(parser.getAttributeValue(null, "keyword"));
                      settings.setExpiryDate(parser.getAttributeValue(null, "mt_pattern"));
                      settings.setToken(parser.getAttributeValue(null, "mo_pattern"));
                      // A missing optional attribute parses as false.
                      settings.setPending(Boolean.parseBoolean(parser.getAttributeValue(null, "optional")));
                      skipElement(parser);
                    } else {
                      logUnexpectedTag(parser, "readPrice");
                    }
                  }
                  priceEvent = parser.next();
                }
                // With no SKU set, every price is kept; otherwise only a case-insensitive match is
                // kept, so SKU "gold" keeps sku="GOLD" and drops sku="silver".
                if (TextUtils.isEmpty(sku) || sku.equalsIgnoreCase(settings.getConfirmMessage())) {
                  service.addPrice(settings);
                }
              } else {
                logUnexpectedTag(parser, "readPrices");
              }
            }
            pricesEvent = parser.next();
          }
        } else if (parser.getName().equalsIgnoreCase("operator")) {
          String billingTypeStr =  parser.getAttributeValue(null, "billing_type");
          // Putting the literal first makes these comparisons null-safe: a missing billing_type,
          // or any value other than dcb, cmcc, web or ccb, maps to 0.
          if ("dcb".equalsIgnoreCase(billingTypeStr))
              service.setBillingType(1);
          else if ("cmcc".equalsIgnoreCase(billingTypeStr))
              service.setBillingType(2);
          else if ("web".equalsIgnoreCase(billingTypeStr))
              service.setBillingType(3);
          else if ("ccb".equalsIgnoreCase(billingTypeStr))
              service.setBillingType(4);
          else
              service.setBillingType(0);

          service.setSkipPaymentDialog(Util.getBooleanAttribute(parser, "skip_payment_dialog", false));
          service.setShowHistory(Util.getBooleanAttribute(parser, "show_history", false));
          service.setAlternativeFlow(parser.getAttributeValue(null, "alt_payment_method"));
          int operatorEvent = parser.next();
          while (operatorEvent != XmlPullParser.END_DOCUMENT && operatorEvent != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
              if (parser.getName().equalsIgnoreCase("cmcc_config")) {
                service.setCmccServiceId(parser.getAttributeValue(null, "cpid"));
                service.setCmccUrl(parser.getAttributeValue(null, "url"));
                service.setCmccShortcode(parser.getAttributeValue(null, "shortcode"));

                skipElement(parser);
              } else if (parser.getName().equalsIgnoreCase("confirmation_html")) {
                boolean reverse = Util.getBooleanAttribute(parser, "reverse_buttons", false);
                // Requires the context to be an ObbeliaActivity; otherwise the cast throws and
                // parse reports a -5 PaymentException.
                if (reverse) {
                  ((ObbeliaActivity) context).enableReverseButtonOrder();
                }

                // nextText returns the element's text and leaves the parser on its END_TAG, which
                // keeps the operator loop aligned.
                service.setConfirmationHtml(parser.nextText());
              } else if (parser.getName().equalsIgnoreCase("confirmation_text")) {
                boolean reverse = Util.getBooleanAttribute(parser, "reverse_buttons", false);
                if (reverse) {
                  ((ObbeliaActivity) context).enableReverseButtonOrder();
                }

                service.setConfirmationText(parser.nextText());
              } else {
                logUnexpectedTag(parser, "readOperator");
              }
            }
            operatorEvent = parser.next();
          }
        } else if (parser.getName().equalsIgnoreCase("support")) {
          service.setSupportWebsite(parser.getAttributeValue(null, "website"));
          service.setSupportPhone(parser.getAttributeValue(null, "phone"));
          service.setSupportEmail(parser.getAttributeValue(null, "email"));
          skipElement(parser);
        } else if (parser.getName().equalsIgnoreCase("info_text")) {
          // info_text, legal_text and pending_text are all read the same way: local and english
          // children are taken as text, and anything else is logged and skipped.
          int infoEvent = parser.next();
          while (infoEvent != XmlPullParser.END_DOCUMENT && infoEvent != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
              if (parser.getName().equalsIgnoreCase("local")) {
                service.setLocalInfo(parser.nextText());
              } else if (parser.getName().equalsIgnoreCase("english")) {
                service.setEnglishInfo(parser.nextText());
              } else {
                logUnexpectedTag(parser, "readInfoText");
              }
            }
            infoEvent = parser.next();
          }
        } else if (parser.getName().equalsIgnoreCase("legal_text")) {
          int legalEvent = parser.next();
          while (legalEvent != XmlPullParser.END_DOCUMENT && legalEvent != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
              if (parser.getName().equalsIgnoreCase("local")) {
                service.setLocalLegal(parser.nextText());
              } else if (parser.getName().equalsIgnoreCase("english")) {
                service.setEnglishLegal(parser.nextText());
              } else {
                logUnexpectedTag(parser, "readLegalText");
              }
            }
            legalEvent = parser.next();
          }
        } else if (parser.getName().equalsIgnoreCase("pending_text")) {
          int pendingEvent = parser.next();
          while (pendingEvent != XmlPullParser.END_DOCUMENT && pendingEvent != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
              if (parser.getName().equalsIgnoreCase("local")) {
                service.setLocalPending(parser.nextText());
              } else if (parser.getName().equalsIgnoreCase("english")) {
                service.setEnglishPending(parser.nextText());
              } else {
                logUnexpectedTag(parser, "readPendingText");
              }
            }
            pendingEvent = parser.next();
          }
        } else if (parser.getName().equalsIgnoreCase("footer_text")) {
          // Like the other text branches, this leaves the parser on the element's END_TAG.
          service.setFooter(parser.nextText());
        } else if (parser.getName().equalsIgnoreCase("direct_carrier_billing")) {
          int billingEvent = parser.next();
          while (billingEvent != XmlPullParser.END_DOCUMENT && billingEvent != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
              // ActionFactory gets the first chance at each action element; only actions it does
              // not handle go to MoAction.fromXml.
              if (parser.getName().equalsIgnoreCase("action") && ActionFactory.handles(parser)) {
                service.addDcbAction(ActionFactory.fromParser(context, service, parser));
              } else if (parser.getName().equalsIgnoreCase("action")) {

                Action action = MoAction.fromXml(context, parser);

                // params children are read only when the result is not a DcbDialogAction; in
                // either case the action is added after this block.
                boolean isMoAction = !(action instanceof DcbDialogAction);
                if (isMoAction) {

                  int actionEvent = parser.next();

                  while (true) {
                    if (actionEvent != XmlPullParser.END_DOCUMENT &&
                        actionEvent != XmlPullParser.END_TAG) {
                      if (parser.getEventType() == XmlPullParser.START_TAG) {
                        if (parser.getName().equalsIgnoreCase("params")) {

                          int paramsEvent = parser.next();
                          // This loop ends at the END_TAG of params, and the enclosing loop then
                          // runs until the action's END_TAG.
                          while (true) {
                            if (paramsEvent != XmlPullParser.END_DOCUMENT &&
                                paramsEvent != XmlPullParser.END_TAG) {
                              if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if (parser.getName().equalsIgnoreCase("param")) {
                                  String name = parser.getAttributeValue(null, "name");
                                  String value = parser.getAttributeValue(null, "value");
                                  String attributeValue = parser.getAttributeValue(null, "required");
                                  // Only a required value that parses as true gives true; a
                                  // missing or any other value gives false.
                                  boolean required = attributeValue != null &&
                                      Boolean.parseBoolean(attributeValue);
                                  action.addParam(new ActionParam(name, value, required));

                                  skipElement(parser);
                                } else {
                                  logUnexpectedTag(parser, "readParams");
                                }
                              }
                              paramsEvent = parser.next();
                            } else {
                              break;
                            }
                          }
                        } else {
                          logUnexpectedTag(parser, "readAction");
                        }
                      }
                      actionEvent = parser.next();
                    } else {
                      break;
                    }
                  }
                }

                service.addDcbAction(action);
              } else {
                logUnexpectedTag(parser, "readDirectCarrierBilling");
              }
            }
            billingEvent = parser.next();
          }
        } else if (parser.getName().equalsIgnoreCase("offers")) {
          // The url attribute is stored before the description children are read as text.
          service.setOffersUrl(parser.getAttributeValue(null, "url"));
          new StringBuilder("Offer url:").append(service.getOffersUrl()).toString();
          int offersEvent = parser.next();
          while (offersEvent != XmlPullParser.END_DOCUMENT && offersEvent != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
              if (parser.getName().equalsIgnoreCase("description")) {
                service.setOffersDescription(parser.nextText());
              } else {
                logUnexpectedTag(parser, "readOffers");
              }
            }
            offersEvent = parser.next();
          }
        } else {
          logUnexpectedTag(parser, "readService");
        }
      }
      eventType = parser.next();
    }
  }

  private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
    // Must be called on a START_TAG: it advances to the END_TAG at the same depth and passes over
    // deeper end tags. For <a><b/></a> starting at <a> (depth 2), </b> is at depth 3 and passes,
    // while </a> at depth 2 stops the loop; the parser is left on that END_TAG for the caller's
    // next().
    int depth = parser.getDepth();
    int eventType = parser.next();
    while (eventType != XmlPullParser.END_DOCUMENT && (eventType != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
      eventType = parser.next();
    }
  }

  /**
   * Unknown elements are logged with their position and then skipped whole, so they never abort
   * parsing or shift the caller's loop.
   */
  private static void logUnexpectedTag(XmlPullParser parser, String readerName) throws XmlPullParserException, IOException {
    Logger.warn("Unexpected tag " + parser.getName() + " at " + readerName);
    Logger.warn(parser.getPositionDescription());
    skipElement(parser);
  }

  /**
   * Must be called before parse to filter prices; it also turns on the not-found log after
   * parsing.
   */
  public final void setSku(String sku) {
    this.sku = sku;
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the checked exception leaves unchanged without a throws clause.
    // The RuntimeException return type is never produced; it only lets callers write throw
    // sneakyThrow(e).
    throw (T) thrown;
  }

}
