/*
 * Pins the base library's rules with fixed cases: StringU's account input checks, the ID-number
 * check, TimeU's local-day arithmetic and formatting, FileU's Base64 MD5 of a file, and how
 * FragBackTool keeps, hides and drops pages. The time test swaps the JVM's default zone and
 * restores it in finally so later tests see the original zone.
 */
package com.velvibex.baselib;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvibex.baselib.base.kit.FragBackTool;
import com.velvibex.baselib.utils.FileU;
import com.velvibex.baselib.utils.StringU;
import com.velvibex.baselib.utils.TimeU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BaseLibRulesTest {

    /**
     * Used only as the id of the FrameLayout the back-stack test creates, so shown pages have a
     * container to go into.
     */
    private static final int CONTAINER = 0x7f0f0001;

    public static class PageA extends Fragment {
    }

    public static class PageB extends Fragment {
    }

    public static class PageC extends Fragment {
    }

    @Test
    public void accountInputRules() {
        // Phone: exactly 11 digits starting with 1. Ten or twelve digits, a leading 2 and null all
        // fail.
        assertTrue(StringU.isPhone("13920000000"));
        assertFalse(StringU.isPhone("1392000000"));
        assertFalse(StringU.isPhone("139200000001"));
        assertFalse(StringU.isPhone("23920000000"));
        assertFalse(StringU.isPhone(null));

        // Email needs a dotted domain whose last part has at least two letters, and no spaces
        // anywhere.
        assertTrue(StringU.isEmail("a.b+c@mail.example.cn"));
        assertFalse(StringU.isEmail("a@example"));
        assertFalse(StringU.isEmail("a@example.c"));
        assertFalse(StringU.isEmail("a b@example.com"));

        // Password: 6 to 16 letters and digits. Five or seventeen characters fail, and so does an
        // underscore.
        assertTrue(StringU.isPassword("abc123"));
        assertTrue(StringU.isPassword("abcdefgh12345678"));
        assertFalse(StringU.isPassword("abc12"));
        assertFalse(StringU.isPassword("abcdefgh123456789"));
        assertFalse(StringU.isPassword("abc_123"));
    }

    @Test
    public void idCardNeedsItsCheckDigit() {
        // An eighteen-character number must end in the right check character, with upper- or
        // lower-case X accepted; changing only the last character makes it fail. A
        // fifteen-character number passes and a seventeen-character one fails.
        assertTrue(StringU.checkIdCardBrief("110101199003071233"));
        assertFalse(StringU.checkIdCardBrief("110101199003071234"));
        assertTrue(StringU.checkIdCardBrief("11010519491231109X"));
        assertTrue(StringU.checkIdCardBrief("11010519491231109x"));
        assertFalse(StringU.checkIdCardBrief("110105194912311090"));
        assertTrue(StringU.checkIdCardBrief("110101900307123"));
        assertFalse(StringU.checkIdCardBrief("11010119900307123"));
        assertFalse(StringU.checkIdCardBrief("11010119900307123A"));
    }

    @Test
    public void timesFollowTheLocalCalendarDay() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            // Two minutes apart across local midnight count as one day, and the sign follows the
            // argument order.
            long beforeMidnight = at(2026, 1, 1, 23, 59);
            long afterMidnight = at(2026, 1, 2, 0, 1);
            assertEquals(1, TimeU.periodDays(beforeMidnight, afterMidnight));
            assertEquals(-1, TimeU.periodDays(afterMidnight, beforeMidnight));
            // 07:00 and 09:00 in Shanghai fall on two UTC days but on one local day
            assertEquals(0, TimeU.periodDays(at(2026, 1, 2, 7, 0), at(2026, 1, 2, 9, 0)));
            // A whole local day from 00:00 to 23:59 still counts as 0.
            assertEquals(0, TimeU.periodDays(at(2026, 1, 2, 0, 0), at(2026, 1, 2, 23, 59)));

            // Second 0 shows as 08:00 because the default zone is now Shanghai, eight hours ahead
            // of UTC.
            assertEquals("1970年01月01日 08:00", TimeU.secondsToString("yyyy年MM月dd日 HH:mm", 0));
            assertEquals("2026-01-02 03:04",
                    TimeU.stringToString("2026-01-02 03:04:05", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
            // Text that does not parse with the input pattern comes back unchanged.
            assertEquals("soon", TimeU.stringToString("soon", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void fileMd5IsTheBase64OfTheDigestAsInContentMd5() throws IOException {
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "hello".getBytes(UTF_8));
        // The expected value is the Base64 form of the digest of the five bytes of hello.
        assertEquals("XUFAKrxLKna5cZ2REBfFkg==", FileU.calculateBase64Md5(file.getPath()));
        assertTrue(file.delete());
        // Once the file is deleted, the missing file raises IOException rather than returning a
        // value.
        assertThrows(IOException.class, () -> FileU.calculateBase64Md5(file.getPath()));
    }

    @Test
    public void fragBackToolKeepsOnlyKeptPagesForBack() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(CONTAINER);
        activity.setContentView(container);
        FragBackTool tool = new FragBackTool(activity.getSupportFragmentManager(), true);
        Fragment a = new PageA();
        Fragment b = new PageB();
        Fragment c = new PageC();

        // true keeps a page for back; c is shown with false, so it is dropped when the next page
        // is shown.
        tool.show(CONTAINER, a, true);
        tool.show(CONTAINER, c, false);
        // Pages are tagged by canonical class name, and the page below is hidden, not removed.
        assertSame(c, activity.getSupportFragmentManager().findFragmentByTag(PageC.class.getCanonicalName()));
        assertTrue(a.isHidden());
        tool.show(CONTAINER, b, true);
        // Showing b removed the not-kept c.
        assertFalse(c.isAdded());

        // back removes the top page b and shows a again; with only a left, back returns false.
        assertTrue(tool.back());
        assertSame(a, tool.getCurrentShowFragment());
        assertFalse(a.isHidden());
        assertFalse(b.isAdded());
        assertFalse(tool.back());

        tool.show(CONTAINER, b, true);
        tool.show(CONTAINER, c, false);
        // With a not-kept page on top, back returns false.
        assertFalse(tool.back());

        // clear(b) removes every page except b; clear() then removes all of them and leaves no
        // current page.
        tool.clear(b);
        assertTrue(b.isAdded());
        assertFalse(a.isAdded());
        assertFalse(c.isAdded());
        assertFalse(tool.back());
        tool.clear();
        assertFalse(b.isAdded());
        assertNull(tool.getCurrentShowFragment());
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        return ZonedDateTime.of(year, month, day, hour, minute, 0, 0, ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli();
    }
}
