/*
 * Shows the rooms in a gallery whose final entry adds a new room, and keeps the selected room id
 * and the room-wide lamp switch in step with it. Selecting a room updates roomId,
 * LampManager.selectedLamps, the switch image and any room listener, while a long press on a real
 * room offers rename, picture replacement or deletion. Picture replacement remembers the room in
 * currentRoom, gets an image from the picker or the camera into a cached temp.jpg, sends it to the
 * crop activity, and on the crop result copies it into the pictures directory and saves the room.
 * Each step resumes in onActivityResult by request code.
 */
package com.zalderix.multylamp.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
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
import com.zalderix.multylamp.entity.Room;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.adapter.RoomGalleryAdapter;
import com.zalderix.multylamp.ui.dialog.InputDialog;
import com.zalderix.multylamp.util.BitmapUtil;
import com.zalderix.multylamp.util.FileLog;
import com.zalderix.multylamp.util.PermissionChecker;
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
 * Reached through getInstance, so callers share one fragment together with its listeners and
 * selected room.
 */
public class RoomFragment extends Fragment {
    /**
     * Created lazily by getInstance and then reused, so a later call returns the same fragment
     * with whatever roomId and listeners it already holds.
     */
    private static RoomFragment instance;

    /**
     * Request codes for the picker and the camera; onActivityResult switches on these, while the
     * crop step uses the literal 106.
     */
    final int pickImageRequestCode = 102;
    final int takePhotoRequestCode = 103;
    /**
     * Created in onCreateView; refreshRoomList, deleteRoom and changeRoomPicture dereference it
     * directly, so they need the view to exist.
     */
    private RoomGalleryAdapter roomAdapter;
    /**
     * Stays 0 until the gallery first reports a selection; refreshSwitchState and the switch
     * button look up lamps by it.
     */
    private int roomId = 0;//当前选中的roomId

    /**
     * Built on the first show request that reaches the handler and reused for later shows.
     */
    private ProgressDialog progressDialog;
    /**
     * Set when the replace-picture option is chosen, then read and cleared by changeRoomPicture
     * once the crop succeeds, so it must still be set when the crop result arrives.
     */
    private Room currentRoom;//正在更换图片的room

    /**
     * Lighting overlay that is visible only while the current room's first lamp is on.
     */
    private ImageView lightingView;
    private ImageButton switchButton;

    public static RoomFragment getInstance() {
        if (instance == null)
            instance = new RoomFragment();
        return instance;
    }

    /**
     * Notified with the new room id when the gallery selection changes or a room is added.
     */
    interface OnRoomChangedListener {
        void onRoomChanged(int newRoomId);
    }

    private OnRoomChangedListener roomChangedListener;

    /**
     * Notified after the switch button flips a room's lamps, with the first lamp's new state.
     */
    interface OnLampStateListener {
        void onLampStateChanged(boolean isOn);
    }

    private OnLampStateListener lampStateListener;

    public void setOnRoomChangedListener(OnRoomChangedListener roomChangedListener) {
        this.roomChangedListener = roomChangedListener;
    }

    public void setOnLampStateListener(OnLampStateListener lampStateListener) {
        this.lampStateListener = lampStateListener;
    }

    /**
     * Mirrors the first lamp of the current room: on shows switch_on and the overlay, off shows
     * switch_off and hides it. With no lamps in the room nothing changes, so the button keeps
     * whatever image it had last.
     */
    public void refreshSwitchState() {
        List<Lamp> roomLamps = LampManager.getLampsByRoom(roomId);
        if (roomLamps.size() > 0) {
            if (roomLamps.get(0).isOn()) {
                switchButton.setImageResource(R.drawable.switch_on);
                lightingView.setVisibility(View.VISIBLE);
            } else {
                switchButton.setImageResource(R.drawable.switch_off);
                lightingView.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Reloads the rooms into the adapter and redraws the gallery; onCreateView must have run first
     * so the adapter exists.
     */
    public void refreshRoomList() {
        roomAdapter.loadRooms(getActivity());
        roomAdapter.notifyDataSetChanged();
    }

    /**
     * Item 0 opens the system picker for external images under pickImageRequestCode, and item 1
     * goes through takePhoto. Either way the dialog is dismissed after the click, and the chosen
     * path continues in onActivityResult.
     */
    private void showPictureChooser(final Context ctx) {
        ArrayList<DialogMenuItem> items = new ArrayList<DialogMenuItem>();
        items.add(new DialogMenuItem(getString(R.string.Local), 0));
        items.add(new DialogMenuItem(getString(R.string.Photo), 0));
        final NormalListDialog dialog = new NormalListDialog(ctx, items);
        final ZoomInEnter enterAnim = new ZoomInEnter();
        final ZoomOutExit exitAnim = new ZoomOutExit();
        dialog.title(getString(R.string.ChoosePicture))
                .showAnim(enterAnim).dismissAnim(exitAnim).show();
        dialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0:
                        Intent intent = new Intent(Intent.ACTION_PICK, null);
                        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intent, pickImageRequestCode);
                        break;
                    case 1:
                        takePhoto();
                        break;
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Item indices map to rename (0), replace picture (1) and delete (2), and each branch
     * dismisses the sheet before opening the next dialog or action. Touching outside the sheet
     * does not cancel it.
     */
    private void showRoomOptions(final Context ctx, final Room room) {
        String[] texts = {getString(R.string.Rename), getString(R.string.ReplacePicture), getString(R.string.Delete)};
        final ActionSheetDialog menuDialog = new ActionSheetDialog(ctx, texts, null);
        menuDialog.title(getString(R.string.PleaseChoose));
        menuDialog.isTitleShow(false);
        menuDialog.cancelText(getString(R.string.Cancel));
        menuDialog.setCanceledOnTouchOutside(false);

        menuDialog.setOnOperItemClickL(new OnOperItemClickL() {
            @Override
            public void onOperItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {  //option rename
                    menuDialog.dismiss();
                    InputDialog inputDialog = new InputDialog(getActivity());
                    inputDialog.setInputListener(new InputDialog.OnInputListener() {
                        @Override
                        public void onInput(String inputText) {
                            // The in-memory room is renamed and the gallery redrawn before the
                            // database write, so the new name shows even if saveOrUpdate throws;
                            // that failure is only printed.
                            room.setName(inputText);
                            roomAdapter.notifyDataSetChanged();
                            DbUtils dbUtils = DbHolder.getInstance().getDbUtils(getActivity());
                            try {
                                dbUtils.saveOrUpdate(room);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    inputDialog.show();
                } else if (i == 1) {  //option replace picture
                    menuDialog.dismiss();
                    // Kept in a field because the picture flow spans several activity results
                    // before changeRoomPicture uses it.
                    currentRoom = room;
                    showPictureChooser(ctx);
                } else if (i == 2) {  //option delete
                    menuDialog.dismiss();
                    deleteRoom(room);
                }
            }
        });
        menuDialog.show();
    }

    /**
     * Refuses to delete a room that still has lamps and only shows a toast. Otherwise it removes
     * the room's custom picture file, the room row, every SceneItem of each Scene in the room and
     * then those scenes, reloads the gallery and clears the bitmap caches so old room images are
     * not reused.
     */
    private void deleteRoom(Room room) {
        List<Lamp> roomLamps = LampManager.getLampsByRoom(room.getId());
        if (roomLamps.size() > 0) {
            Toast.makeText(getActivity(), getString(R.string.MakeSureNoLampInRoom), Toast.LENGTH_SHORT).show();
        } else {
            File f = new File(room.getPicPath());
            // New rooms get a picture path ending in defaultScene plus a name, which starts with
            // default, so only files written by changeRoomPicture under pic_room_id_ names are
            // removed here.
            if (!f.getName().startsWith("default"))//不为默认图片,意味着用户自定义过,则需要删除这个文件
                f.delete();
            DbUtils dbUtils = DbHolder.getInstance().getDbUtils(getActivity());
            try {
                // The room row goes first; a DbException at any step skips the remaining
                // deletions, but the gallery is still reloaded below.
                dbUtils.delete(room);
                //删除与room相关的scene,sceneItem
                List<Scene> scenes = dbUtils.findAll(Selector.from(Scene.class).where("roomId", "=", room.getId()));
                // Items are looked up by each scene's sceneId and deleted before the scenes
                // themselves, e.g. a room with two scenes issues two lookups and two item
                // deletions, then one deleteAll for both scenes.
                for (int i = 0; i < scenes.size(); i++) {
                    List<SceneItem> sceneItems = dbUtils.findAll(Selector.from(SceneItem.class)
                            .where("sceneId", "=", scenes.get(i).getSceneId()));
                    dbUtils.deleteAll(sceneItems);
                }
                dbUtils.deleteAll(scenes);
            } catch (DbException e) {
                e.printStackTrace();
            }

            roomAdapter.loadRooms(getActivity());
            roomAdapter.notifyDataSetChanged();

            //清空bitmapcache
            BitmapCacheManager.getBitmapUtils(getActivity().getApplicationContext()).clearCache();
            BitmapCacheManager.getBitmapUtils(getActivity().getApplicationContext()).clearMemoryCache();
            BitmapCacheManager.getBitmapUtils(getActivity().getApplicationContext()).clearDiskCache();
        }
    }

    /**
     * Without the permission the user only gets a toast. Otherwise the camera is told through
     * EXTRA_OUTPUT to write the full-size photo to temp.jpg in the external cache directory, and
     * takePhotoRequestCode brings control back to onActivityResult.
     */
    private void takePhoto() {
        if (!PermissionChecker.hasPermission(getActivity()))
            Toast.makeText(getActivity(), getString(R.string.ConfigPermission), Toast.LENGTH_SHORT).show();
        else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //输出为外部缓存目录下的 temp.jpg
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(getActivity().getExternalCacheDir().getAbsolutePath(), "temp.jpg")));
            startActivityForResult(intent, takePhotoRequestCode);
        }
    }

    /**
     * Runs after a successful crop and copies the cropped temp.jpg to pic_room_id_ plus the room
     * id in the pictures directory, e.g. room 7 gives pic_room_id_7. Each room therefore keeps one
     * fixed file name across replacements. It then stores the path on currentRoom, saves it,
     * clears currentRoom and the gallery bitmap cache, and redraws.
     */
    private void changeRoomPicture() {
        //保存图片,起名为 pic_room_id_+room_id
        String destPath = FileLog.getPicturesDir(getActivity()) + "/pic_room_id_" + currentRoom.getId();
        FileLog.copyFile(new File(FileLog.getCachePath(getActivity()) + "/temp.jpg"), new File(destPath), true);

        //更新数据库中room的图片地址
        currentRoom.setPicPath(destPath);
        Log.i("", "changePic:" + currentRoom.getPicPath());

        DbUtils dbUtils = DbHolder.getInstance().getDbUtils(getActivity());
        try {
            dbUtils.saveOrUpdate(currentRoom);
        } catch (DbException e) {
            e.printStackTrace();
        }
        currentRoom = null;
        // The file name for a room is the same on every replacement, so clearing the cache keeps
        // an earlier bitmap for that path from being shown.
        BitmapCacheManager.clearCache(getActivity());//清空roomGallery bitmap缓存
        roomAdapter.notifyDataSetChanged();
    }

    /**
     * Starts the system crop activity on uri with a 3:2 frame and a 600x400 result. With
     * return-data false the crop is written to the output extra, which is the same uri, so the
     * crop replaces its own input file, and request code 106 then leads to changeRoomPicture.
     */
    public void cropImage(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");

// aspectX aspectY 是宽高的比例
        intent.putExtra("aspectX", 3);
        intent.putExtra("aspectY", 2);

// outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", 600);
        intent.putExtra("outputY", 400);
        intent.putExtra("return-data", false);
        intent.putExtra("output", uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, 106);
    }

    /**
     * Lets the image worker thread drive the progress dialog: what 0 creates it on first use as
     * not cancelable and shows it, and what 1 dismisses it. Handler() with no looper binds to the
     * looper of the thread that constructs the fragment, so these dialog calls run there rather
     * than on the worker.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(getActivity());
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.PleaseWait));
                    }
                    progressDialog.show();
                    break;
                case 1:
                    // Relies on a 0 message having been handled first, since the dialog is only
                    // created there.
                    progressDialog.dismiss();
                    break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(RoomFragment.class.getSimpleName(), "onActivityResult -requestCode:" + requestCode + " resultCode:" + resultCode);
        switch (requestCode) {
            case pickImageRequestCode://选择图片requestCode
                if (resultCode == Activity.RESULT_OK) {
                    //大图加载在子线程中进行
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i("", "开始处理图片");
                            handler.sendEmptyMessage(0);
                            Uri uri = data.getData();
                            Log.e("uri", uri.toString());
                            ContentResolver cr = getActivity().getContentResolver();
                            try {
                                InputStream in = cr.openInputStream(uri);
                                Bitmap originalImage = BitmapFactory.decodeStream(in);
                                try {in.close();} catch (IOException e) {e.printStackTrace();}
                                // Scaled by BitmapUtil with 800 by 800 bounds before caching, so
                                // the crop step receives a smaller file than the original picture.
                                Bitmap resizedImg = BitmapUtil.scaleBitmap(originalImage, 800, 800);
                                Log.i("", "处理后的bitmap width:" + resizedImg.getWidth() + " height:" + resizedImg.getHeight());
                                //裁剪前先保存到外部存储上
                                try {
                                    // Written to temp.jpg under the cache path, the same file name
                                    // changeRoomPicture copies from; compress writes PNG data at
                                    // quality 100 into it.
                                    FileOutputStream out = new FileOutputStream(FileLog.getCachePath(getActivity()) + "/temp.jpg");
                                    resizedImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                                    out.flush();
                                    out.close();
                                    Log.i("", "cache pic 已经保存");
                                } catch (FileNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // The dialog is dismissed before cropping; a write failure above
                                // is only printed, so the crop still starts on whatever temp.jpg
                                // holds.
                                handler.sendEmptyMessage(1);
                                File cacheFile = new File(FileLog.getCachePath(getActivity()) + "/temp.jpg");
                                cropImage(Uri.fromFile(cacheFile));
                            } catch (FileNotFoundException e) {
                                Log.e("Exception", e.getMessage(), e);
                                handler.sendEmptyMessage(1);
                            }
                        }
                    }).start();
                }
                break;
            case takePhotoRequestCode://拍照requestCode
                if (Activity.RESULT_OK == resultCode) {
                    // The photo goes straight to cropping, without the scaling that the picker
                    // branch applies.
                    cropImage(Uri.fromFile(new File(FileLog.getCachePath(getActivity()) + "/temp.jpg")));
                }
                break;

            case 105://裁剪requestCode
                if (Activity.RESULT_OK == resultCode) {
                    Uri finalUri = data.getData();
                    cropImage(finalUri);
                }
                break;

            case 106://裁剪完毕并保存成功后
                if (Activity.RESULT_OK == resultCode) {
                    changeRoomPicture();//改变图片
                }
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_room, container, false);
        lightingView = (ImageView) view.findViewById(R.id.bg_lamp_lighting);

        final Gallery gallery = (Gallery) view.findViewById(R.id.gallery);
        roomAdapter = new RoomGalleryAdapter(getActivity());
        gallery.setAdapter(roomAdapter);
        gallery.setOnItemSelectedListener(new Gallery.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting a room also makes its lamps the LampManager selection, so
                // LampManager.selectedLamps follows the gallery selection.
                roomId = roomAdapter.getRoom(position).getId();
                LampManager.selectedLamps = LampManager.getLampsByRoom(roomId);
                Log.i("", "gallery onItemSelected");
                roomAdapter.setSelectedIndex(position);
                refreshSwitchState();
                if (roomChangedListener != null) {
                    Log.i("", "RoomChanged--roomId:" + roomId);
                    roomChangedListener.onRoomChanged(roomId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        gallery.setOnItemClickListener(new Gallery.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last adapter position is the add-room entry; clicks on real rooms do nothing
                // here because onItemSelected handles selection.
                if (position == roomAdapter.getCount() - 1) {
                    InputDialog dialog = new InputDialog(getActivity());
                    dialog.setInputListener(new InputDialog.OnInputListener() {
                        @Override
                        public void onInput(String inputText) {
                            Room room = new Room();
                            room.setName(inputText);
                            // New rooms start with a default picture whose file name begins with
                            // defaultScene, which deleteRoom leaves on disk.
                            room.setPicPath(FileLog.getPicturesDir(getActivity()) + "/defaultScene" + getString(R.string.SittingRoom));

                            DbUtils dbUtils = DbHolder.getInstance().getDbUtils(getActivity());
                            try {
                                // saveBindingId writes the row and sets the generated id on room,
                                // so room carries its new id when passed to createDefaultScenes.
                                dbUtils.saveBindingId(room);
                            } catch (DbException e) {
                                e.printStackTrace();
                            }
                            LampManager.createDefaultScenes(getActivity(), room);
                            roomAdapter.loadRooms(getActivity());
                            roomAdapter.notifyDataSetChanged();

                            //设置新房间为当前房间
                            roomId = roomAdapter.getRoom(roomAdapter.getCount() - 2).getId();
                            if (roomChangedListener != null) {
                                Log.i("", "RoomChanged--roomId:" + roomId);
                                roomChangedListener.onRoomChanged(roomId);
                            }
                        }
                    });
                    dialog.show();
                }
            }
        });
        gallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // The add entry has no options; returning true consumes the long press so no click
                // follows it.
                if (position != roomAdapter.getCount() - 1) {
                    Room room = roomAdapter.getRooms().get(position);
                    showRoomOptions(getActivity(), room);
                }
                return true;
            }
        });

        switchButton = (ImageButton) view.findViewById(R.id.imageButton);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //开关全部灯
                List<Lamp> roomLamps = LampManager.getLampsByRoom(roomId);
                Log.i("", "roomLamps.size:" + roomLamps.size());
                if (roomLamps.size() == 0) {
                    Toast.makeText(getActivity(), getString(R.string.NoLampInRoom), Toast.LENGTH_SHORT).show();
                } else {
                    boolean isOn = roomLamps.get(0).isOn();
                    for (int i = 0; i < roomLamps.size(); i++) {
                        Lamp lamp = roomLamps.get(i);
                        lamp.setOn(!isOn);
                        DataService.getInstance().send(getActivity(), lamp.getIp(), 0xa3, lamp.getLampId(), lamp.isOn() ? 0x11 : 0x12);
                    }
                    // The image, overlay and listener reflect the state just set on the lamp
                    // objects, not a state reported back by the lamps.
                    if (roomLamps.get(0).isOn()) {
                        switchButton.setImageResource(R.drawable.switch_on);
                        lightingView.setVisibility(View.VISIBLE);
                    } else {
                        switchButton.setImageResource(R.drawable.switch_off);
                        lightingView.setVisibility(View.INVISIBLE);
                    }
                    if (lampStateListener != null) {
                        lampStateListener.onLampStateChanged(roomLamps.get(0).isOn());
                    }
                }
            }
        });
        // This first sync uses roomId, which is 0 until the gallery reports its first selection.
        refreshSwitchState();
        return view;
    }
}
