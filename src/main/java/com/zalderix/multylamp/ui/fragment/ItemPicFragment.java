/*
 * Shows the selected lamps' modes in a two-column grid in place of the parent's brightness page.
 * It keeps the parent's power menu item and adds a custom-mode item. Once PermissionChecker
 * allows, choosing that item starts the camera, which writes to temp.jpg in the external cache,
 * and then SelfColorActivity. When that activity returns without cancelling, its colour list and
 * lightness become a new ImageSelfDefine007 mode that is added to the grid. The two request codes
 * keep the two results apart.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.ImageSelfDefine007;
import com.zalderix.multylamp.entity.JColor;
import com.zalderix.multylamp.ui.activity.SelfColorActivity;
import com.zalderix.multylamp.ui.adapter.ModeListAdapter;
import com.zalderix.multylamp.util.PermissionChecker;

import java.io.File;
import java.util.ArrayList;

/**
 * The lamps' modes in a grid (ModeListAdapter), with the power item of SingleColorFragment2 and an
 * item that makes a custom mode from a photo: the photo goes to temp.jpg, SelfColorActivity picks
 * its colour and lightness, and the mode is stored with them.
 */
public class ItemPicFragment extends SingleColorFragment2 {
    /** The mode last applied to the selected lamps. */
    public static int currentModeId;
    private static final int photoRequest = 1;
    private static final int colorRequest = 2;
    private ModeListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        // lamps is set here because this override replaces the parent's onCreateView, and the
        // inherited menu code reads lamps.get(0).
        lamps = LampManager.selectedLamps;
        RecyclerView grid = new RecyclerView(getActivity());
        grid.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        adapter = new ModeListAdapter(getActivity());
        grid.setAdapter(adapter);
        return grid;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Item id 201 differs from the parent's power item 200, and order 201 places it after that
        // item.
        menu.add(0, 201, 201, getString(R.string.SelfDefine));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, including the power item 200, is handled by the parent.
        if (item.getItemId() != 201) return super.onOptionsItemSelected(item);
        if (!PermissionChecker.hasPermission(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.ConfigPermission), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getActivity().getExternalCacheDir(), "temp.jpg")));
            startActivityForResult(intent, photoRequest);
        }
        // The item counts as handled whether or not the camera was started.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or colour screen stops here, so no mode is made.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == photoRequest) {
            startActivityForResult(new Intent(getActivity(), SelfColorActivity.class), colorRequest);
        } else if (requestCode == colorRequest && !data.getBooleanExtra("isCancel", true)) {
            ImageSelfDefine007 mode = new ImageSelfDefine007();
            ArrayList<JColor> colors = data.getParcelableArrayListExtra("jcolorList");
            mode.setJColors(colors);
            // Lightness is 0 when the extra is missing.
            mode.setLightness(data.getIntExtra("lightness", 0));
            adapter.addCustomMode(mode);
        }
    }
}
