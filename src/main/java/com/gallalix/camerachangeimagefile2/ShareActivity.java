/*
 * Runs a screen that returns one still picture to the app that launched it, either by shooting it
 * with an OldCameraView or by letting the user pick an image file and copying it to the URI passed
 * in the intent's MediaStore.EXTRA_OUTPUT extra. onCreate wires both buttons, then checks the
 * camera and storage permissions; the camera view is built only once the camera permission is
 * held, and the two permission flags gate what each button does. Both paths end the same way: the
 * activity sets RESULT_OK or RESULT_CANCELED and finishes. An ad view is loaded, and a
 * GoogleApiClient reports an app-indexing view action between onStart and onStop.
 */
package com.gallalix.camerachangeimagefile2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends AppCompatActivity implements OldCameraView.TakedPictureCallback {
    /**
     * Pairs each constant with an API level, returned by getInt; for example V23.getInt() returns
     * 23.
     */
    public enum SDKVERSION {
        V21(21),
        V22(22),
        V23(23),
        V24(24);

        private final int id;
        SDKVERSION(int id)
        {
            this.id = id;
        }
        public int getInt()
        {
            return id;
        }
    }
    /**
     * Maps WAIT, NG and OK to 0, 1 and 2 through getInt.
     */
    public enum CHECKRESULT
    {
        WAIT(0),
        NG(1),
        OK(2);

        private final int id;
        CHECKRESULT(int id)
        {
            this.id = id;
        }
        public int getInt()
        {
            return id;
        }
    }
    /**
     * Extra key that showCameraView reads with getIntExtra, so a launching intent without it
     * selects camera id 0.
     */
    public static final String CAMERA_ID = "ShareActivity_CAMERA_ID";
    /**
     * Request code for the image picker, checked in onActivityResult; it differs from
     * REQUEST_PERMISSION (2), so the two callbacks cannot be confused.
     */
    private static final int RESULT_PICK_IMAGEFILE = 1001;
    /**
     * Null when the launching intent carried no extras; both the camera path and the gallery path
     * read EXTRA_OUTPUT from it.
     */
    private Bundle myBundle = null;		// 渡されたデータ
    private AdRequest m_adRequest;
    private AdView m_AdView;
    private static final int REQUEST_PERMISSION = 2;
    /**
     * Created only in showCameraView, so it stays null until the camera permission is known to be
     * granted; onPause and the shutter button check for null.
     */
    private OldCameraView mOldCameraView;

    /**
     * Both flags start false and are only ever set to true, either by checkPermission or by
     * onRequestPermissionsResult.
     */
    private boolean mPermissionCamera = false;
    private boolean mPermissionStorage = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        // 渡されたデータを取得
        Intent intent = getIntent();
        // getExtras may return null, which later code treats as having no destination URI.
        myBundle = intent.getExtras();

        // ナビゲーションバーを非表示
        hideNavigationBar();

        // 撮影ボタンの作成
        FloatingActionButton takePicButton = findViewById(R.id.take_picture);
        if (null != takePicButton) {
            takePicButton.setOnClickListener(mOnClickListener);
        }
        // アルバムボタンの作成
        FloatingActionButton photoLibButton = findViewById(R.id.photo_library);
        if (null != photoLibButton) {
            photoLibButton.setOnClickListener(mOnClickListener);
        }

        // Runs after setContentView because a granted camera permission makes it inflate the
        // camera layout into inner_layout at once.
        checkPermission();



        // AdsのViewを設定
        m_AdView = findViewById(R.id.adView);
        m_adRequest = new AdRequest.Builder().build();

        m_AdView.loadAd(m_adRequest);
        m_AdView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
            }
        });

        // Built here so that it exists before onStart calls connect on it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The camera view may not exist yet if the permission dialog is still open or was refused.
        if(mOldCameraView != null)
            mOldCameraView.onPause();
    }

    @Override
    protected void onResume() {
        // The bars are hidden again on every resume, not just once in onCreate.
        super.onResume();

        // ナビゲーションバーを非表示
        hideNavigationBar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private GoogleApiClient client;

    /**
     * The same kind of completed VIEW action is built for both the start and the end call, so the
     * two reports describe one matching object.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://publisher.example/"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client is connected before the view is reported, and in onStop the view is ended
        // before the client is disconnected.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        // returnされるIntentをここで生成
        Intent outIntent = new Intent();

        // アルバムからの結果
        if ( requestCode == RESULT_PICK_IMAGEFILE && resultCode == RESULT_OK )
        {
            // With no result intent the method returns without setting a result or finishing, so
            // the activity stays on screen.
            if( returnIntent == null )
            {
                // 例外処理
                return;
            }

            // コピー先とコピー内容の読み出し。
            // ここでは静止画のURIだけ渡される(動画の場合は処理できない)
            Uri dest_uri = null;
            Uri source_uri = null;
            source_uri = returnIntent.getData();	/* content:// の 参照URIが取れる */

            Log.i("", "Uri:" + source_uri.toString() );		// get value ex) content://media/external/images/media/31840

            // コピー先のデータを取得
            if( myBundle != null )
            {
                // If extras exist but hold no EXTRA_OUTPUT URI, no result is set here; finish
                // still runs with whatever result was set before.
                dest_uri = myBundle.getParcelable(MediaStore.EXTRA_OUTPUT);
                if( dest_uri != null )
                {
                    // コピー
                    Boolean ret = CopyFileFromUri( source_uri, dest_uri );
                    // The copy's success alone decides between RESULT_OK and RESULT_CANCELED; the
                    // returned intent carries no data, because the image has already been written
                    // to the caller's URI.
                    if( ret == true )
                    {
                        setResult(Activity.RESULT_OK,outIntent);
                    }
                    else
                    {
                        setResult(Activity.RESULT_CANCELED,outIntent);
                    }
                }
            }
            else {
                setResult(Activity.RESULT_CANCELED,outIntent);
            }
            finish();
        }
        else
        {
            // Any other request code, or a cancelled picker, ends the activity with
            // RESULT_CANCELED.
            setResult(Activity.RESULT_CANCELED,outIntent);
            finish();
        }
    }


    private void ShowGallery() {
        // ギャラリー呼び出し
        Intent intent = new Intent( Intent.ACTION_OPEN_DOCUMENT);
        // CATEGORY_OPENABLE limits the picker to documents that openFileDescriptor can read, which
        // CopyFileFromUri relies on; the result arrives under RESULT_PICK_IMAGEFILE.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // ギャラリーで表示するファイル種別を静止画とする
        intent.setType("image/*");  // 複数指定の場合 EXTRA_ALLOW_MULTIPLE

        // ギャラリー呼び出し(returnで結果が返ってくる)
        startActivityForResult(intent, RESULT_PICK_IMAGEFILE );
    }

    /**
     * コピー処理
     *
     * @param source_uri
     * @param dest_uri
     * @return	成功:true 失敗:false
     */
    private Boolean CopyFileFromUri( Uri source_uri, Uri dest_uri ) {
        // Stays false unless every step up to and including the stream closes succeeds;
        // FileNotFoundException and IOException are caught and yield false instead of propagating.
        Boolean bRet = false;

        // try-with-resources closes both descriptors even when opening the second one or the
        // transfer throws; the source is opened with "r" and the destination with "w".
        try (ParcelFileDescriptor infd = getContentResolver().openFileDescriptor(source_uri, "r");		// ファイルデスクリプタ取得
             ParcelFileDescriptor outfd = getContentResolver().openFileDescriptor(dest_uri, "w")) {	// ファイルデスクリプタ取得
            FileDescriptor infile = infd.getFileDescriptor();
            FileDescriptor outfile = outfd.getFileDescriptor();
            FileInputStream fis = new FileInputStream(infile);
            FileOutputStream fos = new FileOutputStream(outfile);

            // ファイルをクローンします。
            FileChannel in = fis.getChannel();
            FileChannel out = fos.getChannel();

            // ここでコピーを行う。
            in.transferTo(0, in.size(), out);
            fis.close();
            fos.close();
            bRet = true;
        }
        catch( FileNotFoundException e )
        {
            e.getStackTrace();
        }
        catch( IOException e )
        {
            e.getStackTrace();
        }

        return bRet;
    }

    /**
     * Replaces whatever inner_layout holds. When the camera was already granted but storage had to
     * be requested, this runs twice, and removeAllViews stops the second view from stacking on the
     * first.
     */
    private void showCameraView() {
        LinearLayout linearLayout = findViewById(R.id.inner_layout);
        linearLayout.removeAllViews();
        getLayoutInflater().inflate(R.layout.activity_camera, linearLayout);
        // Reads CAMERA_ID from the launching intent, using 0 when it is absent; the view is built
        // in SHARE_ACTIVITY mode.
        int camera_id = this.getIntent().getIntExtra(ShareActivity.CAMERA_ID, 0);

        mOldCameraView = new OldCameraView(this, camera_id, OldCameraView.ACTIVITY_MODE.SHARE_ACTIVITY);
        FrameLayout frame = findViewById(R.id.container_camera);
        frame.addView(mOldCameraView);

        // The EXTRA_OUTPUT URI (null when the intent has no extras) is handed to the
        // camera view together with this activity as the picture callback.
        Uri dest_uri = (myBundle != null) ? myBundle.getParcelable(MediaStore.EXTRA_OUTPUT) : null;
        mOldCameraView.setDestUri(dest_uri);
        // Registering this activity as the callback means the camera view's result reaches
        // onTakedPicture, which ends the activity.
        mOldCameraView.setTakePictureCallback(this);
    }

    /**
     * カメラ起動時のパーミッションが許可されていない場合のアクティビティ
     */
    private void showCameraPermissionNotGrantedView() {
        LinearLayout linearLayout = findViewById(R.id.inner_layout);
        linearLayout.removeAllViews();
        getLayoutInflater().inflate(R.layout.activity_camera_permission_not_granted, linearLayout);
        FloatingActionButton takePicButton = findViewById(R.id.take_picture);
        // take_picture belongs to the outer activity_share layout, so it is still found after
        // inner_layout is replaced.
        takePicButton.setEnabled(false);
    }

    ////////////////////////////Button処理/////////////////////////////////
    // クリックした処理を追加する

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both floating buttons share this listener, and the view id chooses the branch.
            int id = view.getId();
            switch(id){
                case R.id.photo_library:	// ギャラリー
                    // Without the storage flag the picker is never opened; a toast explains why
                    // instead.
                    if( mPermissionStorage == true )
                        ShowGallery();
                    else {
                        // メッセージ
                        Toast.makeText(getApplication().getApplicationContext(), R.string.storage_permission_not_granted_read, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.take_picture:		// 静止画
                    // With no camera view the shutter tap does nothing at all, not even a toast.
                    if( mOldCameraView != null ) {
                        if (mPermissionCamera == true)
                            mOldCameraView.takePicture();
                        else {
                            // メッセージ
                            Toast.makeText(getApplication().getApplicationContext(), R.string.camera_permission_not_granted, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
            }
        }
    };


    //////////////////////////////////////////////////////////////////////////
    // ナビゲーションバーを非表示にする
    //
    //////////////////////////////////////////////////////////////////////////
    @SuppressLint("RestrictedApi")
    private void hideNavigationBar()
    {
        // ステータスバーをOFF
        if( Build.VERSION.SDK_INT >=  Build.VERSION_CODES.KITKAT )
        {
            // KITKAT and later add immersive sticky mode, JELLY_BEAN adds fullscreen, and older
            // versions can only hide the navigation bar.
            findViewById(R.id.activity_share).setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|
                    View.SYSTEM_UI_FLAG_FULLSCREEN|
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
        else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
        {
            findViewById(R.id.activity_share).setSystemUiVisibility( View.SYSTEM_UI_FLAG_FULLSCREEN|
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        }
        else
        {
            findViewById(R.id.activity_share).setSystemUiVisibility( View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        }
    }

    ////////////////////////////////////////////////////////////////////////////////
    // パーミッションチェックを行う
    //		Marshmallow以降必要
    ////////////////////////////////////////////////////////////////////////////////
    private void checkPermission() {
        //許可されていないパーミッションだけを検索する
        List<String> permissionList = new ArrayList<String>();

        // Permissions already granted take effect at once, and only the missing ones are gathered
        // into a single request. The camera is checked first so that mOldCameraView exists when
        // the storage branch passes its flag on.
        int PermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (PermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // 許可されていないパーミッションだけを検索する
            permissionList.add(Manifest.permission.CAMERA);
        } else {
            showCameraView();
            mPermissionCamera = true;
        }

        // 書き込みのパーミッションチェック
        PermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (PermissionCheck != PackageManager.PERMISSION_GRANTED) {
            // 許可されていないパーミッションだけを検索する
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else {
            // 許可されているので書き込み許可を設定する(暫定)
            mPermissionStorage = true;
            // Null here when the camera permission is still pending; onRequestPermissionsResult
            // passes the flag on after it builds the view.
            if( mOldCameraView != null )
                mOldCameraView.setPermissionStorage( mPermissionStorage );
        }

        // 許可されていないパーミッションがあったとき
        if (permissionList.size() != 0) {
            // 許可されていないパーミッションを求める
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]),
                    REQUEST_PERMISSION);
        }
    }

    /**
     * パーミッション取得時の動作を定義します。
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION: {
                // permissions and grantResults are parallel arrays, so index i pairs each name
                // with its result; a denial leaves a flag as it was rather than clearing it.
                for (int i = 0; i < permissions.length; i++) {
                    switch (permissions[i]) {
                        case Manifest.permission.CAMERA:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                                mPermissionCamera = true;
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                                mPermissionStorage = true;
                            break;
                    }
                }
                // The flag may already be true from checkPermission, in which case the camera view
                // is rebuilt; if the camera is refused, the placeholder layout appears and the
                // shutter button is disabled.
                if( mPermissionCamera == true)
                    showCameraView();
                else
                    showCameraPermissionNotGrantedView();

                // WRITE_EXTERNAL_STORAGEの許可が得られた場合
                if( mPermissionStorage == true ) {
                    // パーミッションの設定をする
                    if (mOldCameraView != null)
                        mOldCameraView.setPermissionStorage(mPermissionStorage);
                }
            }
        }
    }

    @Override
    public void onTakedPicture(boolean result) {
        Intent outIntent = new Intent();
        // Called by OldCameraView after a capture attempt; true becomes RESULT_OK, and either
        // outcome finishes the activity.
        if (result == true) {
            setResult(Activity.RESULT_OK, outIntent);
        } else {
            setResult(Activity.RESULT_CANCELED, outIntent);
        }
        finish();
    }
}
