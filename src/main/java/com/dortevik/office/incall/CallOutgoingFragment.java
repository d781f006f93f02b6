/*
 * Shows an outgoing call screen with the callee's contact photo and an end-call button that calls
 * onEndCallBtnPressed on the hosting call activity. A lookup key pushed through onPhotoChange is
 * stored. It is loaded into the photo at once if the view exists, or later from onCreateView.
 */
package com.dortevik.office.incall;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dortevik.office.R;
import com.squareup.picasso.Picasso;

public class CallOutgoingFragment extends Fragment implements NewOomaCallActivity.UpdatableFragment {
    private ImageView mCallPhoto;
    private String mLookupKey;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_outgoing_layout, container, false);

        mCallPhoto = (ImageView) v.findViewById(R.id.outgoing_call_photo);
        // Replays a key that arrived before the view was built.
        if (mLookupKey != null) {
            onPhotoChange(mLookupKey);
        }
        ImageButton endCallBtn = (ImageButton) v.findViewById(R.id.btn_endcall);
        endCallBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((NewOomaCallActivity) getActivity()).onEndCallBtnPressed();
            }
        });

        return v;
    }

    @Override
    public void onPhotoChange(String lookupKey) {
        mLookupKey = lookupKey;
        // Before the view exists, or with no activity, the key is only kept; onCreateView loads
        // the photo then.
        if (mCallPhoto == null || getActivity() == null) {
            return;
        }
        // The lookup key is appended to the contacts lookup URI, and Picasso shows the placeholder
        // image while the photo loads.
        final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        Picasso.with(getActivity()).load(uri).placeholder(R.drawable.img_no_image).into(mCallPhoto);
    }
}
