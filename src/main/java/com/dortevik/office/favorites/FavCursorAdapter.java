/*
 * Feeds a grid of favorite contacts. It holds a list of contacts handed in from outside and, for
 * each cell, shows the contact's name and a circular photo that Picasso loads from the contact's
 * lookup URI. The list only changes through updateContacts, and the caller must call
 * notifyDataSetChanged afterward for the grid to redraw.
 */
package com.dortevik.office.favorites;

import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortevik.office.R;
import com.dortevik.office.contacts.ContactUtils;
import com.dortevik.office.models.Contact;
import com.dortevik.office.ui.CircleTransform;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FavCursorAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 before the first update.
     */
    private List<Contact> mFavContacts = new ArrayList<>();
    private Context mContext;
    /**
     * One transform instance is shared by every photo load.
     */
    private CircleTransform mCircleTransform;

    public FavCursorAdapter(Context context) {
        super();
        this.mContext = context;
        mCircleTransform = new CircleTransform();
    }

    public void updateContacts(List<Contact> favContacts) {
        // A null list is ignored and the previous contacts stay shown; a non-null list is kept by
        // reference, not copied.
        if (favContacts != null)
            this.mFavContacts = favContacts;
    }

    @Override
    public int getCount() {
        return mFavContacts.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // Recycled cells are reused as they are; only a missing one is inflated.
        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout.fav_list_new, parent, false);
        } else
            v = convertView;

        Contact currentContact = mFavContacts.get(position);

        TextView name = (TextView) v.findViewById(R.id.contact_name);
        name.setText(currentContact.getName());

        ImageView image = (ImageView) v.findViewById(R.id.fav_action_icon);


        // Validating the LookUpKey value
        String lookUpKey = ContactUtils.isValidLookUpKey(currentContact.getLookUpKey()) ? currentContact.getLookUpKey() : null;

        // An invalid key becomes null before it is appended to the lookup URI, and the placeholder
        // image shows in the cell until Picasso has the photo.
        Picasso picassoInstance = Picasso.with(mContext);
        Uri uri = Uri.withAppendedPath(
                ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookUpKey);
        picassoInstance.load(uri)
                .placeholder(R.drawable.userpic_big)
                .transform(mCircleTransform)
                .into(image);

        return v;
    }

    @Override
    public Object getItem(int position) {
        return mFavContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the contact itself, not from its position.
        return mFavContacts.get(position).getId();
    }
}
