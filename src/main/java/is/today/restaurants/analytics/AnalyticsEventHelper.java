/*
 * Static helpers that turn a TrackEvent or a store price string into analytics field values:
 * product strings, prices, currency codes, page names, event contexts and orientations for re-sent
 * cached events. The price helpers strip digits, separators and spaces to isolate the currency
 * symbol. The currency code comes from matching that symbol against the currency symbol of each
 * available locale, falling back to the device locale. Event context strings are built from pieces
 * that are each cut to a UTF-8 byte limit by trim.
 */
package is.today.restaurants.analytics;

import com.google.common.base.Strings;

import is.today.restaurants.MainApplication;
import is.today.restaurants.debug.log.DpsLog;
import is.today.restaurants.debug.log.DpsLogCategory;
import is.today.restaurants.foliomodel.SupportedOrientations;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class AnalyticsEventHelper
{
    // returns null if the property isn't used
    public static String getProductsString(TrackEvent event)
    {
        // Stays null unless the event is a purchase start or complete. For purchase type T,
        // product p1 and marketplace m the start value is "T;p1.m". A complete event with 1 unit
        // and price "2.99" gives "T;p1.m;1;2.99", and a null price leaves that last field empty.
        String productsValue = null;

        if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) ||
            event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
            productsValue = String.format(Locale.US, "%s;%s", event.purchaseType, event.productId);
            if (event.marketplace != null && !Strings.isNullOrEmpty(event.marketplace.toString())) {
                productsValue = String.format(Locale.US, "%s.%s", productsValue, event.marketplace.toString());
            }
            if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
                productsValue = String.format(Locale.US, "%s;%d;%s", productsValue, event.units, Strings.nullToEmpty(event.price));
            }
        }
        return productsValue;
    }

    /**
     * Returns price string to US representation from priceAmountMicros value
     * @param priceAmountMicros value of priceAmountMicros field from the SKUDetails object
     * @return string representing price in US locale
     */
    static public String getPriceFromPriceAmountMicros(String priceAmountMicros){
        // Throws NumberFormatException on text that is not a number. "2990000" becomes 2.99 and is
        // formatted as "2.99", and "1000000" becomes "1", because the pattern keeps at most six
        // decimals and drops trailing zeros. US symbols keep the decimal separator a dot.
        double price = Double.parseDouble(priceAmountMicros);
        price = price / 1000000; // the base price is in micros
        DecimalFormat format = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(price);
    }

    /**
     * @param StringWithPrice string representing price and currency
     * @return the best think we could have guessed about the locale, but that's better than nothing
     */
    private static Locale getLocaleOfFormattedPrice(String StringWithPrice) {
        // The device locale is used when the input is null or no locale's symbol matches.
        Locale defaultLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;

        if (StringWithPrice != null) {
            // The class also removes plus signs, so "€ 2,99" leaves "€".
            String symbol = StringWithPrice.replaceAll("[0-9.,\\s+]", "");

            // The first locale whose currency symbol matches, in its own locale or the default
            // one, wins, so a symbol shared by several currencies resolves to whichever locale the
            // platform lists first.
            for (Locale locale : NumberFormat.getAvailableLocales()) {
                String sym1 = NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale);
                String sym2 = NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol();
                if (sym1.equals(symbol) || sym2.equals(symbol))
                    return locale;
            }

            DpsLog.e(DpsLogCategory.ANALYTICS, "Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", StringWithPrice, defaultLocale.toString());
        }
        return defaultLocale;
    }


    static public String getCurrencyCodeFromFormattedPrice(String StringWithPrice) {
        Locale localeOfProduct = getLocaleOfFormattedPrice(StringWithPrice);
        Currency currency = NumberFormat.getCurrencyInstance(localeOfProduct).getCurrency();
        return currency.getCurrencyCode();
    }

    public static String getPriceFromFormattedPrice(String StringWithPrice) {
        String priceValue = null;
        if (StringWithPrice != null) {
            StringWithPrice = StringWithPrice.trim();
            // With a leading symbol the number is taken after it, otherwise before it: "$2.99"
            // gives "2.99", and "2,99 €" has the symbol at index 5, giving "2,99" and then "2.99".
            String symbol = StringWithPrice.replaceAll("[0-9.,\\s+]", "");
            int symbolIndex = StringWithPrice.indexOf(symbol);
            if (symbolIndex == 0) {
                priceValue = StringWithPrice.substring(symbol.length()).trim();
            } else {
                priceValue = StringWithPrice.substring(0, symbolIndex).trim();
            }
            // replace comma with dot
            priceValue = priceValue.replaceAll(",", ".");
        }
        return priceValue;
    }


    // adjust the device orientation to the orientation supported by the folio
    public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations folioOrientation, AnalyticsOrientation currentDeviceOrientation) {
        // Only the two single-orientation folio settings change the value; they keep the device's
        // flipped state. Any other setting returns the device orientation unchanged.
        if (folioOrientation == SupportedOrientations.LANDSCAPE_ONLY) {
            if (currentDeviceOrientation.isFlipped()) {
                currentDeviceOrientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
            } else {
                currentDeviceOrientation = AnalyticsOrientation.LANDSCAPE;
            }
        } else if (folioOrientation == SupportedOrientations.PORTRAIT_ONLY) {
            if (currentDeviceOrientation.isFlipped()) {
                currentDeviceOrientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
            } else {
                currentDeviceOrientation = AnalyticsOrientation.PORTRAIT;
            }
        }
        return currentDeviceOrientation;
    }

    /**
     * Update network status and orientation for cached events.
     * @param cachedTrackEvent event that was cached and is redispatched
     * @param currentEvent newly dispatched enrich cache event that holds information about current connection state and orientation
     */
    public static void updateNetworkAndOrientationForCachedEvent(TrackEvent cachedTrackEvent, TrackEvent currentEvent) {
        cachedTrackEvent.networkStatus = currentEvent.networkStatus;
        // Only the first event type decides; for folio-related events the current device
        // orientation is narrowed to what the cached folio supports.
        if (TrackEventType.isFolioRelatedEvent(cachedTrackEvent.eventTypes.get(0))) {
            cachedTrackEvent.orientation = getOrientationForFolio(cachedTrackEvent.folioSupportedOrientations, currentEvent.orientation);
        } else {
            cachedTrackEvent.orientation = currentEvent.orientation;
        }
    }

    /**
     * Gives "Name | folio | stack". The stack title is preferred over the stack id, and a stack
     * part is added only when a folio name is present.
     */
    public static String getOmniturePageName(TrackEvent event) {
        String pName = event.getName();
        if (!Strings.isNullOrEmpty(event.folioName)) {
            pName += " | " + event.folioName;
            if (!Strings.isNullOrEmpty(event.stackTitle)) {
                pName += " | " + event.stackTitle;
            } else if (!Strings.isNullOrEmpty(event.stackId)) {
                pName += " | " + event.stackId;
            }
        }
        return pName;
    }


    /**
     * Returns null when the first event type has no short name. The byte limits are 10 for the
     * short name, 27 for the folio, 25 for the stack, 3 for the screen and 25 for the overlay.
     * Screen and overlay are appended only after a stack part.
     */
    public static String getEventContext(TrackEvent event) {
        boolean eventContextCompleted = false;
        String pName = null;
        String eventShortName = event.eventTypes.get(0).getShortEventName();
        if (eventShortName != null && eventShortName.length() > 0 ) {
            pName = trim(eventShortName, 10);
            if (!Strings.isNullOrEmpty(event.folioName)) {
                pName += " | " + trim(event.folioName, 27);
                if (!Strings.isNullOrEmpty(event.stackTitle)) {
                    pName += " | " + trim(event.stackTitle, 25);
                    eventContextCompleted = true;
                } else if (!Strings.isNullOrEmpty(event.stackId)) {
                    pName += " | " + trim(event.stackId, 25);
                    eventContextCompleted = true;
                }

                if (eventContextCompleted) {
                    if (!Strings.isNullOrEmpty(event.screenId)) {
                        pName += " | " + trim(event.screenId, 3);
                    }
                    if (!Strings.isNullOrEmpty(event.overlayName)) {
                        pName += " | " + trim(event.overlayName, 25);
                    }
                }
            }
        }
        return pName;
    }


    /**
     * Walks UTF-8 lead bytes to count how many chars fit within maxLength bytes without splitting
     * a character. A 4-byte character counts as two chars, a surrogate pair. For "ééééé" (10
     * bytes) and limit 7, i becomes 2, 4 and 6, which fit, then 8, which does not, giving "ééé".
     * The loop runs only when the length exceeds maxLength, so byteValue[i] stays in range.
     */
    private static String trim(String source, int maxLength) {
        String target;
        try {
            byte []byteValue = source.getBytes("UTF-8");
            if (byteValue.length > maxLength) {

                int currentResultLength = 0;
                int i = 0;
                do {
                    // Step over the bytes of the current character; a 4-byte one is two chars of the String
                    int charLength = 1;
                    if((byteValue[i] & 0x80) == 0) {
                        i++;
                    } else if((byteValue[i] & 0xE0) == 0xC0) {
                        i += 2;
                    } else if((byteValue[i] & 0xF0) == 0xE0 ) {
                        i += 3;
                    } else {
                        i += 4;
                        charLength = 2;
                    }

                     if (i <= maxLength) {
                         currentResultLength += charLength;
                     }
                }
                while (i <= maxLength);

                target = source.substring(0, currentResultLength);
            } else {
                target = source;
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on Java, so this branch only satisfies the checked
            // exception.
            target = "";
        }
        return target;
    }
    
    // event type ids whose data is persisted
    public static boolean isPersistedData(int eventType) {
        return (eventType == 2)  ||
               (eventType == 30) ||
               (eventType == 18) ||
               (eventType == 3)  ||
               (eventType == 33) ||
               (eventType == 42) ||
               (eventType == 25);
    }

}
