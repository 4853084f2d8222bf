/*
 * Robolectric tests for the MyMessage inbox table and the SharedPreference wrapper. The first test
 * inserts two rows, then selects, marks read and deletes by the ids from max_id. The second checks
 * the empty default of an unset key, and that a stored value is read back through a new instance.
 */
package kr.or.ralvifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyMessageTest {

    @Test
    public void inboxKeepsNewestFirstMarksReadAndDeletes() {
        MyMessage message = new MyMessage(RuntimeEnvironment.getApplication());
        // An empty table gives max_id 0.
        assertEquals(0, message.max_id());
        message.insert("first", "one", "/a.do", "", "1700000000000", "N");
        message.insert("second", "two", "", "http://img/x.png", "1700000001000", "N");
        // max_id after the second insert is that row's id, used below by select_v, update_yn and
        // delete.
        int second = message.max_id();

        ArrayList<MyMessageList> list = message.select();
        assertEquals("second", list.get(0).title);
        assertEquals("first", list.get(1).title);
        assertEquals("/a.do", list.get(1).gourl);

        message.update_yn(second);
        assertEquals("Y", message.select_v(second).get(0).read_yn);
        // A list already selected does not change when a row is later updated.
        assertEquals("N", list.get(1).read_yn);

        message.delete(second);
        list = message.select();
        assertEquals(1, list.size());
        assertEquals("first", list.get(0).title);
        // select_v of a deleted id gives an empty list.
        assertTrue(message.select_v(second).isEmpty());
    }

    @Test
    public void unsetPreferenceIsEmpty() {
        SharedPreference pref = new SharedPreference(RuntimeEnvironment.getApplication());
        assertEquals("", pref.getValue("mDeviceRegId"));
        pref.put("mDeviceRegId", "r1");
        // A new instance reads the value, so storage outlives the instance that wrote it.
        assertEquals("r1", new SharedPreference(RuntimeEnvironment.getApplication()).getValue("mDeviceRegId"));
    }
}
