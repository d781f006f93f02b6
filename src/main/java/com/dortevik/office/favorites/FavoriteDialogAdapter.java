/*
 * Lists a contact's numbers and e-mail addresses as rows of a choice dialog, each showing the
 * formatted value and either a send-mail label or a call label with the phone type. The
 * constructor copies only the wanted entries into its own list, so the caller's list stays as
 * given and row positions count only the kept entries.
 */
package com.dortevik.office.favorites;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dortevik.office.R;
import com.dortevik.office.contacts.ContactUtils;
import com.dortevik.office.models.Number;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDialogAdapter extends BaseAdapter {

    /**
     * Filled once in the constructor and never changed afterwards.
     */
    private final List<Number> mNumbers;
    private Context mContext;

    public FavoriteDialogAdapter(Context context, List<Number> numbers) {
        super();

        this.mContext = context;

        mNumbers = new ArrayList<>();
        // keep only phone numbers (0) and e-mail addresses (1)
        for (Number number : numbers) {
            if (number.getDataType() == 0
                    || number.getDataType() == 1) {
                mNumbers.add(number);
            }
        }
    }

    @Override
    public int getCount() {
        return mNumbers.size();
    }

    @Override
    public Object getItem(int position) {
        return mNumbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflated with no parent, so the row's root layout parameters are not applied from
            // the list.
            convertView = inflater.inflate(R.layout.fav_phone_item, null);
        }

        Number currentNumber = mNumbers.get(position);

        TextView numberTextView = (TextView) convertView.findViewById(R.id.fav_phone_number);
        TextView numberTypeTextView = (TextView) convertView.findViewById(R.id.fav_phone_type);

        // Every row, e-mail ones included, goes through formatNumberToShow.
        numberTextView.setText(ContactUtils.formatNumberToShow(currentNumber.getNumber()));

        int type = currentNumber.getDataType();
        // Type 1 rows get the send-mail label; every other kept row, which is type 0, gets the
        // call label filled with its phone type.
        if (type == 1) {
            numberTypeTextView.setText(mContext.getString(R.string.send_email));
        } else {
            numberTypeTextView.setText(String.format(mContext.getString(R.string.call_to), currentNumber.getPhoneType()));
        }
        return convertView;
    }

}
