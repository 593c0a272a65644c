/*
 * Lets the user build or edit a lighting scene for one room by placing lamp markers over a
 * picture; dropping a marker samples the picture under it and sends that colour or a white level
 * to the matching lamp. The shared state is the static currentScene: when it is null at start a
 * new scene with a database-derived id is made, otherwise it is edited as an existing scene, and
 * it is cleared again on save or destroy. A new picture travels gallery or camera → temp.jpg in
 * the cache dir → crop intent → loadTempPicture, which sets pictureChanged. Saving asks for a
 * name, stores the scene and its items through DbUtils, writes big and small PNGs on a worker
 * thread when the picture changed, and finishes through handler message 2.
 */
package com.zalderix.multylamp.ui.activity;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flyco.animation.ZoomInEnter;
import com.flyco.animation.ZoomOutExit;
import com.flyco.dialog.entity.DialogMenuItem;
import com.flyco.dialog.listener.OnOperItemClickL;
import com.flyco.dialog.widget.NormalListDialog;
import com.zalderix.multylamp.WIFI_Multy_CDB.R;
import com.zalderix.multylamp.core.BitmapCacheManager;
import com.zalderix.multylamp.core.DbHolder;
import com.zalderix.multylamp.core.LampManager;
import com.zalderix.multylamp.entity.Lamp;
import com.zalderix.multylamp.entity.Scene;
import com.zalderix.multylamp.entity.SceneItem;
import com.zalderix.multylamp.service.DataService;
import com.zalderix.multylamp.ui.dialog.InputDialog;
import com.zalderix.multylamp.ui.widget.SceneDrayLayout;
import com.zalderix.multylamp.util.BitmapUtil;
import com.zalderix.multylamp.util.FileLog;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SceneEditActivity extends BaseActivity implements SceneDrayLayout.OnGetActionListener
{

    /**
     * Null when the activity starts means a new scene; non-null means it is edited in place.
     * Handler case 2 and onDestroy reset it to null, so a later launch starts fresh unless a
     * caller sets it again.
     */
    public static Scene currentScene; //用来供整个app访问的数据
    private SceneDrayLayout sceneLayout;
    private SeekBar lightnessBar;
    private ImageView sceneImage;
    private ImageView pickPictureButton;
    /**
     * Set only by loadTempPicture after a successful crop. saveScene uses it to decide whether PNG
     * files must be written and which path sends the finishing message.
     */
    private boolean pictureChanged; //判断是否有图片被操作过
    private ProgressDialog progressDialog;
    /**
     * Set in initScene when currentScene already exists. It selects the default picture path,
     * whether sceneId and myOrder are reassigned on save, and whether the bitmap caches are
     * cleared.
     */
    private boolean editingExisting; //判断是否在编辑已有的数据,false表示新建
    /**
     * These request codes must match the cases in onActivityResult. The crop request uses the
     * literal 6.
     */
    final int pickRequestCode = 2;
    final int captureRequestCode = 3;
    /**
     * Filled in onCreate from the roomId extra. It is read only by initSceneItems, and only when
     * the scene has no items yet.
     */
    List<Lamp> lamps = new ArrayList<Lamp>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_edit);
        Log.i("", "Cache.allLamps.size:" + LampManager.lamps.size());
        int roomId = getIntent().getIntExtra("roomId", -1);
        Log.i("", "roomId:" + roomId);
        // A missing extra gives -1 here, while initScene stores 1 as the room of a new scene.
        lamps = LampManager.getLampsByRoom(roomId);


        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        this.setSupportActionBar(toolbar);
        ActionBar bar = getSupportActionBar();
        bar.setHomeAsUpIndicator(R.drawable.back);
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(getString(R.string.MakeScene)); //导航栏文字

        // Order matters: bindViews sets sceneImage before initScene may load a picture into it,
        // and initScene creates currentScene.items before addItemViews iterates it.
        bindViews();
        initScene();
        addItemViews();
    }

    // 根据已有的sceneItem的数据,给出布局显示
    private TextView createItemView(SceneItem item)
    {
        //textView随着拖拽排放
        TextView textView = new TextView(this);
        // The marker is positioned only by its left and top margins, so an item's x and y are
        // pixel offsets from the container's top-left corner.
        RelativeLayout.LayoutParams buttonParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        buttonParam.leftMargin = item.getX();
        buttonParam.topMargin = item.getY();
        textView.setBackgroundResource(R.drawable.colorpicker_small);
        textView.setText(item.getIntName() + ""); //显示灯的id
        textView.setTextSize(14);
        textView.setTextColor(Color.argb(127, 0, 0, 0));
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(buttonParam);
        // onItemDropped reads this SceneItem back from the view. It is the same object held in
        // currentScene.items, so the updates it makes there are the ones that get saved.
        textView.setTag(R.string.tag3, item);  //把item数据存进控件
        return textView;
    }

    /**
     * Each call replaces the listener, so the bar always controls the lamp whose marker was
     * dropped last.
     */
    private void bindLightnessBar(final Lamp lamp)
    {
        // Progress runs 0..200. State 0 shows lightness and state 1 shows lightness_d; any other
        // state keeps the previous progress.
        lightnessBar.setMax(200);

        if (lamp.getState() == 0)
            lightnessBar.setProgress(lamp.getLightness());
        else if (lamp.getState() == 1)
            lightnessBar.setProgress(lamp.getLightness_d());
        lightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b)
            {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // The value is sent only when the finger is released, not on every progress
                // change.
                Log.i("", "onProgressChanged");
                if (lamp.getState() == 0)
                {
                    lamp.setLightness(seekBar.getProgress());
                    // State 0 stores lightness and sends code 162. Every other state stores
                    // lightness_d and sends 167, each with the lamp id and the new progress.
                    DataService.getInstance().send(SceneEditActivity.this, lamp.getIp(), 162, lamp.getLampId(), seekBar.getProgress());
                } else
                {
                    lamp.setLightness_d(seekBar.getProgress());
                    DataService.getInstance().send(SceneEditActivity.this, lamp.getIp(), 167, lamp.getLampId(), seekBar.getProgress());
                }
            }
        });
    }

    private void loadScenePicture(Scene scene)
    {
        Log.i("", "img path:" + scene.getStringBitPicPath());
        // The big picture path saved with the scene is shown, not the small thumbnail.
        Bitmap bitmap = BitmapUtil.loadBitmap(scene.getStringBitPicPath());
        Log.i("", "bitmap:" + bitmap);
        sceneImage.setImageBitmap(bitmap);
    }

    //根据元素items的坐标,应用颜色
    private void applyPixelColor(SceneItem item, Lamp lamp, int x, int y)
    {
        // Drawable bounds are logged only; the sampling below uses the bitmap size and the view
        // size.
        Log.i("", "bitmap width:" + sceneImage.getDrawable().getBounds().width());
        Log.i("", "bitmap height:" + sceneImage.getDrawable().getBounds().height());

        //这里把Drawable转换成Bitmap
        Bitmap bitmap = ((BitmapDrawable) sceneImage.getDrawable()).getBitmap();
        // This scales view coordinates into bitmap coordinates with integer division. For example,
        // x=300 on a 600px-wide view over a 500px-wide bitmap gives newX = 300*500/600 = 250.
        int newX = x * bitmap.getWidth() / sceneImage.getWidth(); //X的比例
        int newY = y * bitmap.getHeight() / sceneImage.getHeight(); //Y的比例

        // D is the pic_area_color_double_height dimension. Negative coordinates, and newY above
        // bitmap height + D, are rejected and only logged.
        if (newX >= 0 && newY >= 0 && !(newY > bitmap.getHeight() + getResources().getDimension(R.dimen.pic_area_color_double_height)))
        {
            // Together with the outer test, this branch runs when newY lies inside the bitmap.
            // newY from bitmap height up to height + D takes the white branch below.
            if (newY < bitmap.getHeight() ||
                    newY > bitmap.getHeight() + getResources().getDimension(R.dimen.pic_area_color_double_height)) //颜色区域
            {
                // getPixel returns ARGB. Only the red, green and blue channels are kept, so alpha
                // is ignored.
                int color = bitmap.getPixel(newX, newY);
                int r = Color.red(color);
                int g = Color.green(color);
                int b = Color.blue(color);

                // State 0 marks colour mode. The lamp from LampManager and the saved item get the
                // same values, so the live lamp and the stored scene agree.
                lamp.setState(0);
                lamp.setR(r);
                lamp.setG(g);
                lamp.setB(b);
                item.setState(0);
                item.setR(r);
                item.setG(g);
                item.setB(b);

                DataService.getInstance().send(this, lamp.getIp(), 161, lamp.getLampId(), r, g, b);

            } else //白色区域
            {
                // The integer product is divided before the result becomes a float. For example,
                // newX=250 and a view width of 600 give 250*255/600 = 106.
                float lightness = newX * 255 / sceneImage.getWidth(); //亮度

                // State 1 marks white mode. modeId is reset to 0, and the level is kept on both
                // lamp and item.
                lamp.setState(1);
                lamp.setModeId(0);
                lamp.setWhite((int) lightness);
                item.setState(1);
                item.setWhite((int) lightness);

                // Sends code 161 with two levels that sum to 255: for lightness 106 the values are
                // 149 and 106.
                DataService.getInstance().send(this, lamp.getIp(), 161, lamp.getLampId(), 255 - (int) lightness, (int) lightness);
            }
        } else
            Log.e("", "error,bitmap x or y must >=0 or y can't to to be too much");
    }

    private void bindViews()
    {
        sceneImage = (ImageView) findViewById(R.id.image);
        sceneLayout = (SceneDrayLayout) findViewById(R.id.container);
        lightnessBar = (SeekBar) findViewById(R.id.bar_lightness);
        pickPictureButton = (ImageView) findViewById(R.id.imageView4);
        // After this, SceneDrayLayout calls onItemDropped with the dragged view and its drop
        // position.
        sceneLayout.setOnGetActionListener(this); //注册SceneDrayLayout的监听器
        pickPictureButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showPictureSourceDialog();
            }
        });
    }

    private void initSceneItems(int sceneId)
    {
        //初始化灯泡栏
        Random random = new Random();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        // A scene loaded without items gets an empty list here, so the seeding below and
        // addItemViews can use it safely.
        if (currentScene.items == null)
            currentScene.items = new ArrayList<SceneItem>();
        // Seeding happens only for an empty list. An edited scene with stored items keeps its
        // positions and colours.
        if (currentScene.items.size() == 0)
        {
            for (int i = 0; i < lamps.size(); i++)
            {
                final Lamp lamp = lamps.get(i);
                SceneItem item = new SceneItem();
                item.setIntName(lamp.getIntName());
                // The x position is random in [0, screenWidth-20). The y position also uses the
                // screen width as its bound, giving [0, screenWidth+20).
                item.setX(random.nextInt(screenWidth - 20));
                item.setY(random.nextInt(screenWidth + 20));
                // New items start white and switched on. They copy the lamp's id, mac, state and
                // the lightness field that matches that state.
                item.setR(255);
                item.setG(255);
                item.setB(255);
                item.setLampId(lamp.getLampId());
                item.setMac(lamp.getMac());
                // currentScene has its sceneId set before this method runs, so each item gets the
                // scene's id.
                item.setSceneId(currentScene.getSceneId());
                item.setOn(true);
                item.setState(lamp.getState());
                if (lamp.getState() == 0)
                    item.setLightness(lamp.getLightness());
                else if (lamp.getState() == 1)
                    item.setLightness(lamp.getLightness_d());

                currentScene.items.add(item);
            }
        }
    }

    private void initScene()
    {

        if (currentScene == null) //新建
        {
            int newSceneId = 0;
            DbUtils dbUtils = DbHolder.getInstance().getDbUtils(SceneEditActivity.this);
            Scene scene = null;
            try
            {
                // Ordering by sceneId descending returns the largest id, so a new scene gets that
                // id plus 1 (1 when no scene is stored). If a DbException occurs, the id stays 0.
                scene = dbUtils.findFirst(Selector.from(Scene.class).orderBy("sceneId", true));
                if (scene != null) newSceneId = scene.getSceneId();
                Log.i("", "getMaxSceneId:" + newSceneId);
                newSceneId += 1;
            } catch (DbException e)
            {
                e.printStackTrace();
            }

            currentScene = new Scene();
            // The default room here is 1, unlike the -1 default used for the lamp lookup in
            // onCreate.
            currentScene.setRoomId(getIntent().getIntExtra("roomId", 1));
            currentScene.setSceneId(newSceneId);
            initSceneItems(newSceneId);
        } else     //编辑已有
        {
            editingExisting = true;
            initSceneItems(currentScene.getSceneId());
            // Only existing scenes load a picture. A new scene shows whatever the layout's image
            // view holds until one is picked.
            loadScenePicture(currentScene);
            //加载场景图片
        }
    }

    @Override
    public void onItemDropped(View view, int x, int y)
    {
        // The SceneItem is read from the dropped view's tag, and its position is updated even when
        // no lamp matches.
        SceneItem item = (SceneItem) view.getTag(R.string.tag3);
        item.setX(x);
        item.setY(y);
        // The lamp is looked up by both lampId and mac. Without a match, no colour is sent and the
        // lightness bar is not rebound.
        Lamp lamp = LampManager.findLamp(item.getLampId(), item.getMac());
        if (lamp != null)
        {
            applyPixelColor(item, lamp, x, y);
            bindLightnessBar(lamp);
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * worker threads post here to touch the dialog and finish on that thread.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case 0: //显示进度条
                    // The dialog is created once and then reused for every later message 0.
                    if (progressDialog == null)
                    {
                        progressDialog = new ProgressDialog(SceneEditActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(getString(R.string.PleaseWait));
                    }
                    progressDialog.show();
                    break;
                case 1: //关闭进度条
                    // Cases 1 and 2 assume message 0 has already created progressDialog.
                    progressDialog.dismiss();
                    break;
                case 2: //存储后关闭activity
                    progressDialog.dismiss();
                    // The static scene is cleared before finishing, so the caller sees RESULT_OK
                    // and the next launch starts a new scene.
                    currentScene = null;
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
        }
    };

    private void saveScene()
    {
        final DbUtils dbUtils = DbHolder.getInstance().getDbUtils(SceneEditActivity.this);

        final InputDialog inputDialog = new InputDialog(this);
        // The current name is shown as a hint. An empty input keeps the old name, or stores ""
        // when there is none.
        String name = currentScene.getName() == null ? "" : currentScene.getName();
        inputDialog.setInputHint(name);
        inputDialog.setInputListener(new InputDialog.OnInputListener()
        {
            @Override
            public void onInput(String input)
            {

                // The progress dialog is shown first. Every path through this listener ends with
                // message 2, sent either by the worker thread or at the end of this method.
                handler.sendEmptyMessage(0);
                if (input.equals(""))
                    input = currentScene.getName() != null ? currentScene.getName() : "";
                currentScene.setName(input);
                //存储图片
                if (!pictureChanged)
                {
                    //没有修改图片
                    if (!editingExisting) //如果是新建的,本地图片的路径则显示为默认
                    {
                        // A new scene without a picture points both paths at the same default
                        // file. An edited scene keeps its stored paths.
                        currentScene.setStringPath(FileLog.getPicturesDir(SceneEditActivity.this) + "/defaultScene" + getString(R.string.RGB));
                        currentScene.setStringBitPicPath(currentScene.getStringPath());
                    }
                } else //修改了图片
                {
                    // File names are built from sceneId and roomId. For a new scene this is the
                    // computed id, because the reset to 0 happens later in this method.
                    String sceneBitPicUrl = "scene_id_" + currentScene.getSceneId() + "_bigPic_room_" + currentScene.getRoomId() + ".png";
                    String sceneSmallPicUrl = "scene_id_" + currentScene.getSceneId() + "_smallPic_room_" + currentScene.getRoomId() + ".png";
                    currentScene.setStringBitPicPath(FileLog.getPicturesDir(SceneEditActivity.this) + "/" + sceneBitPicUrl);
                    currentScene.setStringPath(FileLog.getPicturesDir(SceneEditActivity.this) + "/" + sceneSmallPicUrl);

                    // The files are written on a worker thread that runs alongside the database
                    // save below. Only this thread sends message 2 when the picture changed, so
                    // the activity stays open until the PNGs are written.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            FileInputStream fis = null;
                            try
                            {
                                fis = new FileInputStream(FileLog.getCachePath(SceneEditActivity.this) + "/temp.jpg");
                            } catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                            }
                            Bitmap bitmap = BitmapFactory.decodeStream(fis);
                            try {if (fis != null) fis.close();} catch (IOException e) {e.printStackTrace();}
                            // The thumbnail is scaled to 200x200 and saved to the small-picture
                            // path. The full bitmap goes to the big-picture path.
                            Bitmap smallBitmap = BitmapUtil.scaleBitmap(bitmap, 200, 200);
                            Log.i("", "before save, bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                            try
                            {
                                FileOutputStream fos = new FileOutputStream(currentScene.getStringBitPicPath());
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                fos.flush();
                                fos.close();

                                FileOutputStream smallFos = new FileOutputStream(currentScene.getStringPath());
                                smallBitmap.compress(Bitmap.CompressFormat.PNG, 100, smallFos);
                                smallFos.flush();
                                smallFos.close();

                                Log.i("", "cache pic 已经保存");
                            } catch (FileNotFoundException e)
                            {
                                e.printStackTrace();
                            } catch (IOException e)
                            {
                                e.printStackTrace();
                            }
                            Log.i("", "已经保存");
                            // An existing scene reuses the same deterministic file names, so
                            // cached bitmaps under those paths are cleared to avoid showing the
                            // old picture.
                            if (editingExisting) //编辑已有的场景,修改了图片之后,要清空一次缓存
                            {
                                BitmapCacheManager.getBitmapUtils(getApplicationContext()).clearCache();
                                BitmapCacheManager.getBitmapUtils(getApplicationContext()).clearMemoryCache();
                                BitmapCacheManager.getBitmapUtils(getApplicationContext()).clearDiskCache();
                            }

                            handler.sendEmptyMessage(2); //用2这个消息来结束这个activity
                        }
                    }).start();
                }
                //存储数据
                try
                {
                    if (!editingExisting)
                    {
                        // Only new scenes are reset to 0 before saving. myOrder becomes the
                        // highest existing value plus 1, so a highest of 4 gives 5 and the scene
                        // lands last in the list; the first scene gets 0.
                        currentScene.setSceneId(0);//可以将sceneId重新置为0
                        Scene previewScene = dbUtils.findFirst(Selector.from(Scene.class).orderBy("myOrder", true));
                        currentScene.setMyOrder(previewScene == null ? 0 : previewScene.getMyOrder() + 1); //指定场景在列表的位置
                    }
                    // The items are stored after the scene. For a new scene they still carry the
                    // sceneId assigned in initScene.
                    dbUtils.saveOrUpdate(currentScene);
                    dbUtils.saveOrUpdateAll(currentScene.items);
                } catch (DbException e)
                {
                    e.printStackTrace();
                }

                // Without a picture change there is no worker thread, so the finishing message is
                // sent from here.
                if (!pictureChanged)
                    handler.sendEmptyMessage(2);
                //用2这个消息来结束这个activity
            }
        });
        inputDialog.show();
    }

    private void showPictureSourceDialog()
    {
        final ArrayList<DialogMenuItem> items = new ArrayList<DialogMenuItem>();
        // List position decides the source: 0 opens the gallery and 1 opens the camera.
        items.add(new DialogMenuItem("Local", 0));
        items.add(new DialogMenuItem("Photo", 0));
        final NormalListDialog dialog = new NormalListDialog(this, items);
        ZoomInEnter enterAnimation = new ZoomInEnter(); //进入动画类
        ZoomOutExit exitAnimation = new ZoomOutExit(); //退出动画类
        dialog.title(getString(R.string.ChoosePicture)).showAnim(enterAnimation).dismissAnim(exitAnimation)    //设置进入、退出动画类
                .show();

        dialog.setOnOperItemClickL(new OnOperItemClickL()  //设置选中操作监听器
        {

            @Override
            public void onOperItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                switch (position)
                {
                    case 0: //选择            图库
                        Intent intentPickFromGallery = new Intent(Intent.ACTION_PICK, null);
                        intentPickFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                        startActivityForResult(intentPickFromGallery, pickRequestCode);
                        break;
                    case 1: //选择            拍照
                        Intent intentPickFromCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        // The camera writes straight to temp.jpg in the cache dir, so the capture
                        // result can crop that same file.
                        File file = new File(FileLog.getCachePath(SceneEditActivity.this), "temp.jpg");
                        Uri outputFileUri = Uri.fromFile(file);
                        intentPickFromCamera.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                        startActivityForResult(intentPickFromCamera, captureRequestCode);
                        break;
                }
                // The dialog closes after either choice, and also after a tap on a position that
                // no case handles.
                dialog.dismiss();
            }
        });
    }

    private void loadTempPicture()
    {
        // temp.jpg holds the cropped image here, because cropPicture writes its output back to the
        // file it was given.
        Bitmap bitmap = BitmapUtil.loadBitmap(FileLog.getCachePath(SceneEditActivity.this) + "/temp.jpg");
        sceneImage.setImageBitmap(bitmap);
        pictureChanged = true;
    }

    //加载灯泡UI
    public void addItemViews()
    {
        // One marker view is made and added per item, in list order.
        for (int i = 0; i < currentScene.items.size(); i++)
        {
            TextView textView = createItemView(currentScene.items.get(i));
            sceneLayout.addView(textView);
        }
    }

    //裁剪
    public void cropPicture(Uri uri)
    {
        // The crop targets a 1:1 box with 500x500 output. return-data is false and EXTRA_OUTPUT is
        // the input uri, so the result overwrites that file instead of coming back in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1); // 裁剪框比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500); // 输出图片大小
        intent.putExtra("outputY", 500);

        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());

        // Request code 6 leads to loadTempPicture in onActivityResult.
        startActivityForResult(intent, 6);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i("", "onActivityResult -requestCode:" + requestCode + " resultCode:" + resultCode);

        switch (requestCode)
        {
            case pickRequestCode:
                if (resultCode == RESULT_OK)
                {
                    // A picked image is decoded, scaled to 800x800, and written to temp.jpg as PNG
                    // data despite the .jpg name. Cropping then starts on that file. The work runs
                    // off the main thread, with progress shown through the handler.
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handler.sendEmptyMessage(0); //加载进度条
                            Uri uri = intent.getData();
                            Log.e("uri", uri.toString());

                            ContentResolver cr = SceneEditActivity.this.getContentResolver();
                            Bitmap bitmap;
                            try
                            {

                                InputStream in = cr.openInputStream(uri);
                                bitmap = BitmapUtil.scaleBitmap(BitmapFactory.decodeStream(in), 800, 800);
                                try {in.close();} catch (IOException e) {e.printStackTrace();}
                                Log.i("", "处理后的bitmap width:" + bitmap.getWidth() + " height:" + bitmap.getHeight());
                                try
                                {
                                    FileOutputStream fos = new FileOutputStream(FileLog.getCachePath(SceneEditActivity.this) + "/temp.jpg");
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                    Log.i("", "cache pic 已经保存");
                                } catch (FileNotFoundException e)
                                {
                                    e.printStackTrace();
                                } catch (IOException e)
                                {
                                    e.printStackTrace();
                                }

                                handler.sendEmptyMessage(1); //关闭进度条
                                File file = new File(FileLog.getCachePath(SceneEditActivity.this) + "/temp.jpg");
                                cropPicture(Uri.fromFile(file));
                            } catch (FileNotFoundException e)
                            {
                                // If the picked uri can't be opened, the progress dialog is closed
                                // and no crop starts.
                                Log.e("Exception", e.getMessage(), e);
                                handler.sendEmptyMessage(1); //关闭进度条
                            }
                        }
                    }).start();

                }
                break;
            case captureRequestCode:
                if (resultCode == RESULT_OK)
                {
                    // The camera already wrote temp.jpg through EXTRA_OUTPUT, so that file is
                    // cropped directly.
                    cropPicture(Uri.fromFile(new File(FileLog.getCachePath(SceneEditActivity.this) + "/temp.jpg")));
                }
                break;
            case 5: //裁剪
                if (resultCode == RESULT_OK)
                {
                    cropPicture(intent.getData());
                }
                break;
            case 6: //存储图片
                if (resultCode == RESULT_OK)
                {
                    // A successful crop is the only point where pictureChanged becomes true.
                    loadTempPicture();
                }
                break;
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item id 0 is the Save action, handled by case 0 in onOptionsItemSelected.
        menu.add(0, 0, 0, getString(R.string.Save)).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);//保证选项的处理
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Leaving by the up button returns RESULT_CANCELED without saving. onDestroy still
                // clears currentScene.
                setResult(RESULT_CANCELED);
                finish();
                break;
            case 0:
                saveScene();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing here also covers leaving without saving, so a stale scene is not treated as an
        // existing one on the next launch.
        currentScene = null;
    }
}
