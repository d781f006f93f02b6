/*
 * Hosts the dial pad fragment in a bare AppCompatActivity and drives it only by clicking its key
 * views, then reads the number text view. Ten digits are shown grouped. A long press on clear
 * empties the number, and a long press on zero enters a plus sign before the digits that follow.
 */
package com.dortevik.office.dialpad;

import static org.junit.Assert.assertEquals;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dortevik.office.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewDialerFragmentTest {

    @Test
    public void padKeysFillAndFormatTheNumberAndLongPressOnZeroGivesPlus() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        NewDialerFragment fragment = new NewDialerFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View view = fragment.getView();
        TextView number = (TextView) view.findViewById(R.id.number_txt);

        int[] keys = {R.id.five, R.id.five, R.id.five, R.id.one, R.id.two, R.id.three,
                R.id.four, R.id.five, R.id.six, R.id.seven};
        for (int key : keys) {
            view.findViewById(key).performClick();
        }
        // The ten pressed digits are shown as a parenthesised area code, then three digits, a
        // hyphen and four digits.
        assertEquals("(555) 123-4567", number.getText().toString());

        // The long press clears the whole number, so the next entry starts from empty.
        view.findViewById(R.id.clear_btn).performLongClick();
        view.findViewById(R.id.zero).performLongClick();
        for (int key : new int[] {R.id.one, R.id.six, R.id.five, R.id.zero}) {
            view.findViewById(key).performClick();
        }
        // The plus is followed by 1, 6, 5 and 0, which format as a country code and a partial
        // group.
        assertEquals("+1 650", number.getText().toString());
    }
}
