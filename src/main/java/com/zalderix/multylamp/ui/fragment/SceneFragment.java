/*
 * Shows the scenes of the selected room in a grid. A tapped scene is applied by updating each lamp
 * model and sending commands through DataService. An embedded RoomFragment reports room changes,
 * which set roomId and reload the adapter, and the grid's first tile opens SceneEditActivity to
 * create a scene. A long press offers rename and delete, plus either edit or picture replacement.
 * Replacing a picture runs a chain of activity results (pick or capture, then crop) that share a
 * cache temp.jpg and the pendingScene field, ending with the file copied to the data directory and
 * its path saved on the scene.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.flyco.animation.ZoomInEnter;
import com.flyco.animation.ZoomOutExit;
import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.ActionSheetDialog;
import com.flyco.dialog.widget.NormalListDialog;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.BitmapCacheManager;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.adapter.SceneAdapter;
import com.zalderix.multylamp.ui.activity.SceneEditActivity;
import com.zalderix.multylamp.ui.dialog.InputDialog;
import com.zalderix.multylamp.ui.widget.LoadingWidget;
import com.zalderix.multylamp.util.BitmapUtil;
import com.zalderix.multylamp.util.DeviceUtil;
import com.zalderix.multylamp.util.FileLog;
import com.zalderix.multylamp.util.PermissionChecker;
import com.zalderix.multylamp.util.SettingsStore;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself with the child RoomFragment in onCreateView, so room switches and lamp-state
 * events arrive here for as long as that child is attached.
 */
public class SceneFragment extends Fragment implements RoomFragment.OnRoomChangedListener,
    RoomFragment.OnLampStateListener {
    private GridView gridView;
    /**
     * Stays -1 until the RoomFragment first calls onRoomChanged, so an early onResume reloads the
     * adapter with -1.
     */
    private int roomId = -1;
    private SceneAdapter sceneAdapter;

    private LoadingWidget roomWidget;

    /**
     * Set only when "Replace picture" is chosen, and read when the crop result (request 6)
     * arrives, so it must outlive the picker and crop activities that run in between.
     */
    private Scene pendingScene;//等待拍照结束后设置的对象

    /**
     * Shared by new-scene and edit launches; onActivityResult has no case for it, so coming back
     * relies on onResume reloading the grid.
     */
    private final int editRequest = 100;

    private ProgressDialog progressDialog;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Runs after the superclass call and empties the shared menu, which also drops items added
        // before this callback.
        menu.clear();
    }

    @Override
    public void onLampStateChanged(boolean v) {
    }

    private void showOperationGuide() {

        // The guide appears once per app version name: it shows whenever the stored value differs
        // from the current version name, including the first run when nothing is stored yet.
        String shownVersion = SettingsStore.getString(getActivity(), "OPERATION_SHOW2");
        if (!DeviceUtil.getVersionName(getActivity()).equals(shownVersion)) {

            final Dialog dialog = new Dialog(getActivity(), R.style.Dialog_Fullscreen);
            dialog.setContentView(R.layout.dialog_operation);

            ImageView imageView = (ImageView) dialog.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.operation_click3);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The version is saved only on a tap of the image, so leaving the dialog any
                    // other way shows it again next time.
                    SettingsStore.save(getActivity(), "OPERATION_SHOW2",
                        DeviceUtil.getVersionName(getActivity()));
                    dialog.dismiss();
                }
            });

            dialog.show();

        }

    }

    /**
     * Created without a Looper, so it runs on the thread that built the fragment; the background
     * image thread posts 0 to show the progress dialog and 1 to hide it, keeping dialog work off
     * that worker thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The dialog is built lazily on the first show and reused afterwards; it
                    // cannot be cancelled by the user, so only a message 1 closes it.
                    if(progressDialog==null){
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.PleaseWait));
                    }
                    progressDialog.show();
                    break;
                case 1:
                    progressDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_scene, container, false);

        // The RoomFragment is added as a child on every onCreateView call, and its listeners point
        // back here so room changes reach onRoomChanged.
        final RoomFragment f = RoomFragment.getInstance();
        f.setOnRoomChangedListener(this);
        f.setOnLampStateListener(this);
        getChildFragmentManager().beginTransaction().add(R.id.frame_room, f).commit();

        gridView = (GridView) view.findViewById(R.id.gridView_scene);
        sceneAdapter = new SceneAdapter(getActivity());
        gridView.setAdapter(sceneAdapter);

        roomWidget = new LoadingWidget(getActivity());

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Tile 0 is the add tile rather than a saved scene, so it opens the editor instead
                // of applying anything.
                if (position == 0) {
                    openSceneEditor();
                } else {

                    // Used only in the fallback branch below, where a scene with no items is
                    // applied to every lamp in the room.
                    final List<Lamp> lamps = LampManager.getLampsByRoom(roomId);

                    Scene scene = sceneAdapter.getScene(position);

                    Log.i("", "scene:" + scene);

                    // A scene with items sets each listed lamp to its own saved values; a scene
                    // without items falls through to the default colour for the whole room.
                    if (scene.items != null && scene.items.size() != 0) {
                        for (int i = 0; i < scene.items.size(); i++) {
                            // Lamps are matched by both lamp id and MAC, and items whose lamp is
                            // not found are skipped without sending anything.
                            final Lamp lamp = LampManager.findLamp(scene.items.get(i).getLampId(),
                                scene.items.get(i).getMac());
                            if (lamp == null) {
                                continue;
                            }
                            // The on flag is written to the model first, because the branch below
                            // reads it back from the lamp.
                            lamp.setOn(scene.items.get(i).isOn());

                            // a lamp that is off only gets the power command
                            if (!lamp.isOn()) {
                                // The value sent is chosen from the on flag just set, and continue
                                // skips the state switch, so no colour, white or mode command goes
                                // to that lamp.
                                DataService.getInstance().send(getActivity(), lamp.getIp(),
                                    163, lamp.getLampId(),
                                    lamp.isOn() ? 17 : 18);

                                continue;
                            }

                            // State 0 sends colour and brightness, state 1 a white pair and
                            // brightness, state 2 a mode id; any other state only updates the on
                            // flag.
                            switch (scene.items.get(i).getState()) {
                                case 0:
                                    lamp.setState(0);
                                    lamp.setLightness(scene.items.get(i).getLightness());
                                    lamp.setR(scene.items.get(i).getR());
                                    lamp.setG(scene.items.get(i).getG());
                                    lamp.setB(scene.items.get(i).getB());
                                    // Sends code 161 with R, G, B, followed by code 162 with the
                                    // lightness, in that order for each lamp.
                                    DataService.getInstance().send(getActivity(), lamp.getIp(),
                                        161, lamp.getLampId(), scene.items.get(i).getR(),
                                        scene.items.get(i).getG(), scene.items.get(i).getB());
                                    DataService.getInstance().send(getActivity(), lamp.getIp(),
                                        162, lamp.getLampId(),
                                        scene.items.get(i).getLightness());
                                    break;
                                case 1:
                                    //cool为255-w
                                    lamp.setLightness_d(scene.items.get(i).getLightness());
                                    lamp.setState(1);
                                    lamp.setWhite(scene.items.get(i).getWhite());
                                    // The pair is cool then white: for white 200 the call sends 55
                                    // and 200, then code 167 with the lightness.
                                    DataService.getInstance().send(getActivity(), lamp.getIp(),
                                        161, lamp.getLampId(),
                                        255 - scene.items.get(i).getWhite(), scene.items.get(i).getWhite());
                                    DataService.getInstance().send(getActivity(), lamp.getIp(),
                                        167, lamp.getLampId(),
                                        scene.items.get(i).getLightness());
                                    break;
                                case 2:
                                    lamp.setState(2);
                                    lamp.setModeId(scene.items.get(i).getModeId());
                                    // Only the mode id is sent; colour and brightness on the model
                                    // are left as they were.
                                    DataService.getInstance().send(getActivity(), lamp.getIp(),
                                        165, lamp.getLampId(), scene.items.get(i).getModeId());
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {

                        // Every lamp in the room is switched on and given the first entry of
                        // defaultSceneColors, so a scene reaching this branch needs at least one
                        // default colour.
                        for (int i = 0; i < lamps.size(); i++) {
                            Lamp lamp = lamps.get(i);
                            lamp.setOn(true);
                            lamp.setState(0);
                            int lightness = scene.defaultSceneColors.get(0).getLightness();
                            lamp.setLightness(lightness);
                            lamp.setR(scene.defaultSceneColors.get(0).getR());
                            lamp.setG(scene.defaultSceneColors.get(0).getG());
                            lamp.setB(scene.defaultSceneColors.get(0).getB());
                            DataService.getInstance().send(getActivity(), lamp.getIp(),
                                161, lamp.getLampId(),
                                scene.defaultSceneColors.get(0).getR(),
                                scene.defaultSceneColors.get(0).getG(),
                                scene.defaultSceneColors.get(0).getB());
                            // The brightness sent here comes from getDefaultLightness(), while the
                            // model's lightness comes from the colour entry.
                            DataService.getInstance().send(getActivity(), lamp.getIp(),
                                162, lamp.getLampId(),
                                scene.getDefaultLightness());
                            lamp.setLightness(lightness);
                        }
                    }

                    //修改使用场景后，刷新房间列表
                    f.refreshSwitchState();
                }
            }
        });

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                // Long-pressing the add tile yields null from the adapter, and returning true
                // consumes the press in every case so no click follows it.
                Scene scene = sceneAdapter.getScene(position);
                // The add tile (no scene) has no menu.
                if (scene != null) showSceneMenu(scene);
                return true;
            }
        });

        showOperationGuide();

        return view;
    }

    private void showSceneMenu(final Scene scene) {

        String[] items;
        // The second entry depends on the scene's origin: control-side scenes get "Replace
        // picture", others "Edit"; the click handler below makes the same check to decide what
        // position 1 means.
        if (scene.isAddFromControlSide()) {
            items = new String[]{getString(R.string.Rename),
                getString(R.string.ReplacePicture), getString(R.string.Delete)};
        } else {
            items = new String[]{getString(R.string.Rename),
                getString(R.string.Edit), getString(R.string.Delete)};
        }

        final ActionSheetDialog dialog = new ActionSheetDialog(getActivity(), items, null);
        dialog.title(getString(R.string.PleaseChoose));
        dialog.isTitleShow(false);
        dialog.cancelText(getString(R.string.Cancel));

        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    dialog.dismiss();
                    renameScene(scene);
                } else if (position == 1) {
                    dialog.dismiss();

                    if (scene.isAddFromControlSide()) {
                        // Remembered so the crop result can attach the new image to this scene
                        // after the picker and crop activities return.
                        pendingScene = scene;
                        showPictureChooser();
                    } else {
                        List<Lamp> lamps = LampManager.getLampsByRoom(roomId);
                        // Editing is refused when the room has no lamps; otherwise the scene is
                        // handed to SceneEditActivity through a static field, and only the room id
                        // goes in the intent.
                        if (lamps.size() == 0) {
                            Toast.makeText(getActivity(), getString(R.string.NoLampInRoom), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(getActivity(), SceneEditActivity.class);
                            SceneEditActivity.currentScene = scene;
                            intent.putExtra("roomId", roomId);
                            startActivityForResult(intent, editRequest);
                        }
                    }
                } else if (position == 2) {
                    dialog.dismiss();
                    deleteScene(scene);
                } else if (position == 3) {
                    dialog.dismiss();

                    DbHolder.getInstance().getDbUtils(getActivity());
                    sceneAdapter.reloadScenes(roomId);
                }
            }
        });

        dialog.show();
    }

    private void showPictureChooser() {
        // The two entries map by index to the gallery picker (position 0) and the camera (position
        // 1).
        final ArrayList<DialogMenuItem> data = new ArrayList<>();
        data.add(new DialogMenuItem(getString(R.string.Local), 0));
        data.add(new DialogMenuItem(getString(R.string.Photo), 0));

        final NormalListDialog
                dialog = new NormalListDialog(getActivity(), data);

        ZoomInEnter animIn = new ZoomInEnter();
        ZoomOutExit animOut = new ZoomOutExit();

        dialog.title(getString(R.string.ChoosePicture))
            .showAnim(animIn)
            .dismissAnim(animOut).show();

        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Intent intent = new Intent(
                            Intent.ACTION_PICK, null);
                        intent.setDataAndType(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "image/*");
                        startActivityForResult(intent, pickPhotoRequest);

                        break;
                    case 1:
                        takePhoto();
                        break;
                }
                // The dialog is dismissed after any choice, including positions outside the
                // switch.
                dialog.dismiss();
            }
        });

    }

    private void deleteScene(Scene scene) {
        // Removes the scene row first, then every SceneItem whose sceneId matches; a DbException
        // is only printed and the grid still reloads.
        DbUtils db = DbHolder.getInstance().getDbUtils(getActivity());
        try {
            db.delete(scene);
            db.deleteAll(db.findAll(Selector.from(SceneItem.class).where("sceneId", "=", scene.getSceneId())));
        } catch (DbException e) {
            e.printStackTrace();
        }
        sceneAdapter.reloadScenes(roomId);
    }

    /**
     * Request codes for the image chain: 2 is the gallery pick, 3 the camera capture, and 4 a
     * choice result; cropPhoto uses 6 directly.
     */
    final int pickPhotoRequest = 2;
    final int captureRequest = 3;
    final int chooseRequest = 4;

    private void takePhoto() {

        // Without the permission PermissionChecker tests, the camera is never started and only a
        // toast is shown.
        if (!PermissionChecker.hasPermission(getActivity())) {
            Toast.makeText(getActivity(), getString(R.string.ConfigPermission), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its full-size image to this file instead of returning a thumbnail in
        // the result intent.
        File file = new File(getActivity().getExternalCacheDir().getAbsolutePath(), "temp.jpg");
        //指定存放拍摄照片的位置
        Uri uri = Uri.fromFile(file);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
            uri);

        startActivityForResult(intent, captureRequest);
    }

    private void renameScene(final Scene scene) {

        final InputDialog inputDialog = new InputDialog(getActivity());
        inputDialog.setTitleText(getString(R.string.Rename));
        inputDialog.setInputListener(new InputDialog.OnInputListener() {
            @Override
            public void onInput(String content) {
                // The new name is set on the in-memory scene before saving, so a failed save still
                // leaves the changed name on that object.
                scene.setName(content);

                DbUtils db = DbHolder.getInstance().getDbUtils(getActivity());
                try {
                    db.saveOrUpdate(scene);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                sceneAdapter.reloadScenes(roomId);
            }
        });
        inputDialog.show();

    }

    private void openSceneEditor() {

        // The room's lamps are published through the static LampManager.selectedLamps for
        // SceneEditActivity to read; with no lamps, only a toast is shown.
        List<Lamp> lamps = LampManager.getLampsByRoom(roomId);
        LampManager.selectedLamps = lamps;

        if (lamps.size() != 0) {
            Intent intent = new Intent(getActivity(), SceneEditActivity.class);
            intent.putExtra("roomId", roomId);
            startActivityForResult(intent, editRequest);
        } else {
            Toast.makeText(getActivity(), getString(R.string.NoLampToSet), Toast.LENGTH_SHORT)
                .show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, which is how scenes created or edited in SceneEditActivity
        // appear after returning.
        sceneAdapter.reloadScenes(roomId);
    }

    @Override
    public void onRoomChanged(int roomId) {
        // The room id is stored before reloading, so later clicks, edits and deletes act on this
        // room.
        this.roomId = roomId;
        sceneAdapter.reloadScenes(roomId);
    }

    public void cropPhoto(Uri uri) {
        // Asks a crop activity for a square 100x100 JPEG written back to the same URI, so the
        // cropped image replaces the input file; the result comes back as request 6.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 100);
        intent.putExtra("outputY", 100);
        intent.putExtra("return-data", false);
        intent.putExtra("output", uri);
        intent.putExtra("outputFormat",
            Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 6);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("SceneFragment", "SceneFragment.onActivityResult");
        switch (requestCode) {
            case pickPhotoRequest:
                // -1 is Activity.RESULT_OK; the image is decoded, scaled and saved on a worker
                // thread while the handler shows the progress dialog.
                if (resultCode == -1) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(0);
                            Uri uri = data.getData();
                            Log.e("uri", uri.toString());
                            ContentResolver cr = getActivity().getContentResolver();
                            try {
                                // The full picked image is decoded into memory and then passed to
                                // BitmapUtil.scaleBitmap with 800 and 800.
                                InputStream in = cr.openInputStream(uri);
                                Bitmap bitmap = BitmapFactory.decodeStream(in);
                                try {in.close();} catch (IOException e) {e.printStackTrace();}

                                bitmap = BitmapUtil.scaleBitmap(bitmap, 800, 800);

                                Log.i("", "处理后的bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());

                                FileOutputStream output = null;
                                try {
                                    // The scaled bitmap goes to temp.jpg in the cache path, the
                                    // same file the crop step overwrites and the crop result later
                                    // copies.
                                    output = new FileOutputStream(FileLog.getCachePath(getActivity()) + "/temp.jpg");
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                                    output.flush();
                                    output.close();

                                    Log.i("", "cache pic 已经保存");
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The progress dialog is hidden once the file is written, even if
                                // writing failed, before the crop activity is started.
                                handler.sendEmptyMessage(1);

                                File f = new File(FileLog.getCachePath(getActivity()) + "/temp.jpg");

                                cropPhoto(Uri.fromFile(f));
                            } catch (FileNotFoundException e) {
                                // Covers an unreadable URI: the error is logged, the progress
                                // dialog is hidden and no crop starts.
                                Log.e("Exception", e.getMessage(), e);
                                handler.sendEmptyMessage(1);
                            }
                        }
                    }).start();
                }
                break;
            case 3:
                if (resultCode == Activity.RESULT_OK) {
                    // After a camera capture, the cache temp.jpg is cropped in place, the same as
                    // after a gallery pick.
                    File f = new File(FileLog.getCachePath(getActivity()) + "/temp.jpg");

                    cropPhoto(Uri.fromFile(f));
                }
                break;
            case chooseRequest:
                if (resultCode == Activity.RESULT_OK) {
                    boolean isCancel = data.getBooleanExtra("isCancel", false);

                    if (isCancel) {
                    }
                }
                break;
            case 5:
                if (resultCode == Activity.RESULT_OK) {
                    // Crops whatever URI the returning activity supplied instead of the cache
                    // file.
                    cropPhoto(data.getData());
                }
                break;
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    if (pendingScene != null) {
                        // The file name combines the scene's room id and scene id, so each scene
                        // has its own image file, and a new image for the same scene overwrites
                        // the old one.
                        String outPath = FileLog.getDataPath(getActivity()) + "/sceneComeFromControl" +
                            pendingScene.getRoomId() + "-" + pendingScene.getSceneId();
                        // The last argument to FileLog.copyFile is true; the scene's path is then
                        // saved even if the copy fails.
                        FileLog.copyFile(new File(FileLog.getCachePath(getActivity()) + "/temp.jpg"), new File(outPath), true);

                        pendingScene.setStringPath(outPath);

                        DbUtils db = DbHolder.getInstance().getDbUtils(getActivity());
                        try {
                            db.saveOrUpdate(pendingScene);
                        } catch (DbException e) {
                            e.printStackTrace();
                        }

                        // The bitmap cache is cleared because the path may be unchanged while the
                        // file behind it is new, so a cached image would still show the old
                        // picture.
                        BitmapCacheManager.clearCache(getActivity());

                        sceneAdapter.reloadScenes(roomId);
                    }
                }
                break;
            default:
                break;

        }
    }

}
