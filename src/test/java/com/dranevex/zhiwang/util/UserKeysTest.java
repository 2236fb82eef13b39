/*
 * Checks Util.validatePassword with the message it leaves in Util.passwordError, the user-scoped
 * preference keys made by Util.md5WithUserId, and how QxfApplication.setCurrentUser stores the
 * user in preferences. The key test logs a user in, then a second user, then logs out, and checks
 * the key and the stored user after each step.
 */
package com.dranevex.zhiwang.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranevex.zhiwang.QxfApplication;
import com.dranevex.zhiwang.bean.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The login-password character rule, the user-scoped preference keys (one function behind all the key
 * helpers) and the stored, encrypted user.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = QxfApplication.class)
public class UserKeysTest {

    @After
    public void logOut() {
        // Clears the current user after each test, so a stored user or key suffix does not carry
        // over into the next test.
        QxfApplication.setCurrentUser(null);
    }

    @Test
    public void loginPasswordCharacterRule() {
        assertTrue(Util.validatePassword("abc123"));
        assertFalse(Util.validatePassword("aaaaaa"));
        // passwordError holds the message of the last failed check; all-identical characters get
        // their own message.
        assertEquals("请不要使用字符都相同的密码", Util.passwordError);
        // A tab fails the format check, which reports a different message from the all-same rule.
        assertFalse(Util.validatePassword("abc\t123"));
        assertEquals("您的密码格式不正确", Util.passwordError);
    }

    @Test
    public void userScopedKeysAndStoredUser() {
        // With nobody logged in, the key is the MD5 of the bare name.
        assertEquals(Md5Util.md5("open_gesture"), Util.md5WithUserId("open_gesture"));

        User user = new User();
        user.user_id = 7;
        user.mobile_phone = "13800000007";
        QxfApplication.setCurrentUser(user);
        QxfApplication.setSessionId("s7");
        // With a user logged in, the hashed text is name + user_id + mobile_phone, here
        // "open_gesture713800000007".
        assertEquals(Md5Util.md5("open_gesture" + "7" + "13800000007"), Util.md5WithUserId("open_gesture"));

        // The user is stored encrypted and read back whole.
        String stored = SharedPrefsUtil.getString("se_user");
        // setCurrentUser has already stored the user under "se_user"; the phone number is not in
        // the stored text, yet getUser reads it back.
        assertFalse(stored.contains("13800000007"));
        User read = SharedPrefsUtil.getUser();
        assertEquals(7, read.user_id);
        assertEquals("13800000007", read.mobile_phone);

        User other = new User();
        other.user_id = 8;
        other.mobile_phone = "13800000008";
        QxfApplication.setCurrentUser(other);
        // A different user gives a different key, so each user's preference values stay apart.
        assertNotEquals(Md5Util.md5("open_gesture" + "7" + "13800000007"), Util.md5WithUserId("open_gesture"));

        QxfApplication.setCurrentUser(null);
        // Logging out also removes the stored user.
        assertNull(SharedPrefsUtil.getUser());
    }
}
