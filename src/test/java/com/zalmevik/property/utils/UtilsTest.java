/*
 * Unit tests of the app's helpers, run under Robolectric for a real Context. They cover AES round
 * trips, JSON conversion, shared preference storage with its defaults, string and number rules,
 * age formatting, random codes, and screen-percentage sizing with a single no-data view.
 */
package com.zalmevik.property.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aesRoundTripsAndGivesBadInputBack() {
        String key = "0123456789abcdef";
        String secret = AESUtil.encrypt("门禁卡 1234", key);
        assertNotEquals("门禁卡 1234", secret);
        assertEquals("门禁卡 1234", AESUtil.decrypt(secret, key));
        // Input that is not base64 comes back unchanged rather than as an error.
        assertEquals("not*base64", AESUtil.decrypt("not*base64", key));
    }

    /**
     * Plain holder for the JSON conversions; the expected JSON lists name before floor, the order
     * in which the fields are declared.
     */
    public static class Room {
        String name;
        int floor;
    }

    @Test
    public void jsonUtilConvertsObjectsAndLists() {
        Room room = new Room();
        room.name = "A";
        room.floor = 3;
        String json = JsonUtil.objectToString(room);
        assertEquals("{\"name\":\"A\",\"floor\":3}", json);
        assertEquals(3, ((Room) JsonUtil.stringToObject(json, Room.class)).floor);
        // stringToList builds a typed list from a JSON array, here two rooms in array order.
        List<Room> rooms = JsonUtil.stringToList("[" + json + ",{\"name\":\"B\",\"floor\":4}]", Room.class);
        assertEquals(2, rooms.size());
        assertEquals("B", rooms.get(1).name);
    }

    @Test
    public void sharepreferenceUtilStoresEachTypeAndClears() {
        SharepreferenceUtil prefs = new SharepreferenceUtil(context, "test");
        prefs.commitString("s", "v");
        prefs.commitInt("i", 7);
        prefs.commitBoolean("b", true);
        prefs.commitLong("l", 9L);
        // A second instance on the same name "test" reads what the first committed, so the values
        // go through the stored preferences.
        SharepreferenceUtil again = new SharepreferenceUtil(context, "test");
        assertEquals("v", again.getString("s"));
        assertEquals(7, again.getInt("i"));
        assertTrue(again.getBoolean("b"));
        assertEquals(9L, again.getLong("l"));
        again.clear();
        // After clear through one instance, the other sees the defaults: an empty string, -1 for
        // int and long, and false for boolean.
        assertEquals("", prefs.getString("s"));
        assertEquals(-1, prefs.getInt("i"));
        assertFalse(prefs.getBoolean("b"));
        assertEquals(-1L, prefs.getLong("l"));
    }

    @Test
    public void stringRules() {
        // The literal text "null" counts as empty, like null itself. An empty string reads as 0,
        // and 2.5 with two decimals is padded to 2.50.
        assertTrue(StringUtils.isEmpty(null));
        assertTrue(StringUtils.isEmpty("null"));
        assertEquals(0, StringUtils.string2Double(""), 0);
        assertEquals("2.50", StringUtils.stringValue2String("2.5", 2));

        // The default d replaces "Null" in any case, a zero such as 0.00 or 0.000, and text that
        // is no number, while 1.5 passes through.
        assertEquals("d", TextStringUtil.getNoEmptyString("Null", "d"));
        assertEquals("x", TextStringUtil.getNoEmptyString("x", "d"));
        assertEquals("d", TextStringUtil.getNoZeroString("0.00", "d"));
        assertEquals("d", TextStringUtil.getQualifiedNumber("0.000", "d"));
        assertEquals("d", TextStringUtil.getQualifiedNumber("abc", "d"));
        assertEquals("1.5", TextStringUtil.getQualifiedNumber("1.5", "d"));
        assertTrue(TextStringUtil.isEmptyNumber("x"));
        assertFalse(TextStringUtil.isEmptyNumber("2"));
        // A negative number and null both count as empty for isNegativeEmptyNumber.
        assertTrue(TextStringUtil.isNegativeEmptyNumber("-1"));
        assertTrue(TextStringUtil.isNegativeEmptyNumber(null));
        assertNotEquals(TextStringUtil.getUniqueCode(), TextStringUtil.getUniqueCode());
    }

    @Test
    public void agesInYearsAndMonths() {
        // getAgeMonth splits 2.5 into 2 years and 6 months (0.5 × 12), shows at least one month
        // for 0.01, and gives the fallback text for a whole 3. getYearMonth accepts 3, gives 6
        // months for 0.5, and the fallback for -2.
        assertEquals("2年6月", TextStringUtil.getAgeMonth("2.5"));
        assertEquals("1月", TextStringUtil.getAgeMonth("0.01"));
        assertEquals("未知", TextStringUtil.getAgeMonth("3"));
        assertEquals("3岁1月", TextStringUtil.getYearMonth("3"));
        assertEquals("6月", TextStringUtil.getYearMonth("0.5"));
        assertEquals("未知", TextStringUtil.getYearMonth("-2"));
    }

    @Test
    public void randomCodesHaveTheirDigits() {
        RandomCodeUtil codes = new RandomCodeUtil();
        // Fifty draws per length: every code has exactly the digits asked for and never starts
        // with 0.
        for (int i = 0; i < 50; i++) {
            assertTrue(codes.getCode(4).matches("[1-9]\\d{3}"));
            assertTrue(codes.getCode(6).matches("[1-9]\\d{5}"));
        }
    }

    @Test
    public void screenPercentagesAndTheNoDataView() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Percentages are integer fractions of the display: 40 % of the width is widthPixels * 40
        // / 100, and 50 % of the height is half.
        assertEquals(metrics.widthPixels * 40 / 100, AppUIUtils.getPercentageWidth(context, 40));
        assertEquals(metrics.heightPixels / 2, AppUIUtils.getPercentageHeight(context, 50));
        View view = new View(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(10, 10));
        // A width percentage of 0 leaves the width at its 10 px. Only the height changes, to 25 %
        // of the display, e.g. 200 px on an 800 px display.
        AppUIUtils.setPercentage(context, view, 0, 25);
        assertEquals(10, view.getLayoutParams().width);
        assertEquals(metrics.heightPixels * 25 / 100, view.getLayoutParams().height);

        LinearLayout parent = new LinearLayout(context);
        View noData = new View(context);
        // Adding the same no-data view twice leaves one child, and removing it empties the parent.
        AppUIUtils.addNoDataView(parent, noData);
        AppUIUtils.addNoDataView(parent, noData);
        assertEquals(Arrays.asList(noData), Arrays.asList(parent.getChildAt(0)));
        assertEquals(1, parent.getChildCount());
        AppUIUtils.removeNoDataView(parent, noData);
        assertEquals(0, parent.getChildCount());
    }
}
