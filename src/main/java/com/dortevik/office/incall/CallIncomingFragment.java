/*
 * Shows an incoming call with the caller's contact photo and a glow pad. The user's answer or
 * decline goes to the hosting call activity as onAnswerCall(true) or onAnswerCall(false). The host
 * may push a photo lookup key before or after the view is built; the key is kept and loaded once
 * the image view exists. The glow pad pings from view creation until the fragment is destroyed.
 */
package com.dortevik.office.incall;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dortevik.office.R;
import com.dortevik.office.ui.glowpad.GlowPadWrapper;
import com.squareup.picasso.Picasso;

public class CallIncomingFragment extends Fragment implements NewOomaCallActivity.UpdatableFragment, GlowPadWrapper.AnswerListener {
    private ImageView mCallPhoto;
    private String mLookupKey;
    private GlowPadWrapper mGlowpad;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.call_incoming_layout, container, false);
        mGlowpad = (GlowPadWrapper) v.findViewById(R.id.glow_pad_view);
        mGlowpad.setAnswerListener(this);
        mGlowpad.startPing();
        mCallPhoto = (ImageView) v.findViewById(R.id.incoming_call_photo);
        if (mLookupKey != null) {
            onPhotoChange(mLookupKey);
        }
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
        final Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey);
        Picasso.with(getActivity()).load(uri).placeholder(R.drawable.img_no_image).into(mCallPhoto);
    }

    @Override
    public void onDestroy() {

        if (mGlowpad != null) {
            // Stopped and dropped here so the pad's pinging does not outlive the fragment.
            mGlowpad.stopPing();
            mGlowpad = null;
        }
        super.onDestroy();
    }

    /**
     * Assumes the host is a NewOomaCallActivity; any other host fails the cast, and so does
     * onDecline below.
     */
    @Override
    public void onAnswer() {
        ((NewOomaCallActivity) getActivity()).onAnswerCall(true);
    }

    @Override
    public void onDecline() {
        ((NewOomaCallActivity) getActivity()).onAnswerCall(false);
    }
}
