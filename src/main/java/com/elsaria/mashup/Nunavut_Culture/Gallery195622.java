/*
 * Shows the bundled photo assets as a grid or list, opens a detail screen on tap, and offers a
 * long-press menu to set a photo as wallpaper or share it. onCreate sizes square thumbnails from
 * the display and hands them to PhotoAdapter, whose view holders report taps and build the context
 * menu. onContextItemSelected reads the action from the menu group id and the photo position from
 * the item id. The wallpaper path asks for external-storage write permission, keeping the position
 * so onRequestPermissionsResult can resume, then copies the asset to the public Pictures folder,
 * registers it with MediaStore and opens an attach-data chooser. wallpaperPending is shared with a
 * WALLPAPER_CHANGED receiver that lives from onCreate to onDestroy.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Gallery195622 extends AndromoActivity implements PhotoClickListener {
	/**
	 * Fixed once by the static initializer; the nested view holders read them too, so they gate
	 * both which menu items exist and which ones are acted on.
	 */
	private static boolean shareEnabled;
	private static boolean wallpaperEnabled;
	/**
	 * Set to 2 before a permission request and used as the request code from the rationale dialog,
	 * so the grant arrives at case 2 of onRequestPermissionsResult.
	 */
	int pendingAction;
	/**
	 * Photo position remembered across the permission round trip; setAsWallpaper reads it once the
	 * permission is present or granted.
	 */
	private int pendingPosition;
	private int selectedPosition;
	/**
	 * True only while a direct WallpaperManager set is in progress; the receiver turns it into a
	 * single success toast.
	 */
	private boolean wallpaperPending;
	private final BroadcastReceiver wallpaperReceiver;
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
		
    static {
        shareEnabled = true;
        wallpaperEnabled = !FeatureFlags.isWallpaperDisabled();
    }
    
    /**
     * layoutType 1 selects the grid in onCreate; thumbnailSize and columnCount stay 0 until
     * onCreate computes them from the display.
     */
    public Gallery195622() {
        sessionId = -1;
        selectedPosition = -1;
        wallpaperPending = false;
        wallpaperReceiver = new WallpaperChangeReceiver();
        thumbnailSize = 0;
        columnCount = 0;
        layoutType = 1;
    }
    private int thumbnailSize;
    private int columnCount;
    
	private Uri copyPhotoToGallery(int position, boolean asWallpaper) {
		String assetPath = getPhotoPath(position);
		java.io.File file = null;
		if ( assetPath != "" ) {
			Uri uri = Uri.parse(assetPath);
			if ( uri != null ) {
				Uri fileUri = null;
				String name = uri.getLastPathSegment();
				// The extension keeps its dot and comes from the last dot, so a.b.jpg gives .jpg;
				// a name without a dot gives an empty extension.
				String extension = name != null && name.lastIndexOf(".") >= 0 ? name.substring( name.lastIndexOf(".") ) : "";
				String destination;
				// In wallpaper mode every copy is named wallpaper with the original extension, so
				// repeated copies become wallpaper.ext, wallpaper1.ext and so on; a missing name
				// falls back to .jpg.
				if ( asWallpaper ) {
					if(name == null || "".equals(name)) {
						name = "wallpaper";
						extension = ".jpg";
					} else {
						name = "wallpaper";
					}
				}else if(name == null || "".equals(name)) {
					extension = ".jpg";
					name = "image";
				}
				java.io.File folder;
				// From API 8 the public Pictures directory comes from the platform; older builds
				// assemble the same path under external storage by hand.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
					folder = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), java.io.File.separator + "Kally's Mashup");
				} else {
					folder = new java.io.File((new StringBuilder()).append(android.os.Environment.getExternalStorageDirectory()).append(java.io.File.separator).append("Pictures").append(java.io.File.separator).append("Kally's Mashup").toString());
				}
				// If the folder cannot be created, opening the output stream later throws an
				// IOException and the catch below runs.
				if(!folder.exists()) {
					folder.mkdirs();
				}
				destination = folder.getAbsolutePath();
				if ( destination != null ) {
					destination = buildUniqueFileUri(destination, name, extension);
				}
				if ( destination != null) {
					fileUri = Uri.parse(destination);
					if(fileUri != null) {
						file = new java.io.File(fileUri.getPath());
					}
				}
				if ( file != null ) {
					try {
						// AssetManager.openFd only works for assets stored uncompressed; for any
						// other asset it throws IOException and the catch path runs.
						copyStream(getResources().getAssets().openFd(assetPath), file);
						// The media-scanner broadcast makes the new file visible to gallery apps
						// and to the MediaStore lookup in setAsWallpaper.
						Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", fileUri);
						sendBroadcast(intent);
						return fileUri;
					} catch(IOException ioexception) {
						ioexception.printStackTrace();
						// No partial copy is left, so the caller finds no file to offer.
						file.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						return fileUri;
					}
				}
				return fileUri;
			}
		}
		return null;
	}
	
	private static String buildUniqueFileUri(String dir, String name, String ext) {
		String fileName = (new StringBuilder()).append(name).append(ext).toString();
		java.io.File file = new java.io.File(dir, fileName);
		for (int k=0;file.exists();file = new java.io.File(dir,fileName)) {
			k++;
			fileName = (new StringBuilder()).append(name).append(k).append(ext).toString();
		}
		return (new StringBuilder()).append("file://").append(dir).append(java.io.File.separator).append(fileName).toString();
	}

	/**
	 * Streams the asset through an 8 KB buffer until read returns -1, then closes both streams in
	 * finally. Errors are logged and rethrown so copyPhotoToGallery can delete the file.
	 */
	private static void copyStream(android.content.res.AssetFileDescriptor in_file, java.io.File out_file) throws java.io.IOException {
		java.io.InputStream  in = null;
		java.io.OutputStream out = null;
		try {
			byte buffer[] = new byte[8192];
			in = new BufferedInputStream(in_file.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(out_file));
			while (true) {
				int count = in.read(buffer);
				if(count == -1) {
					break;
				}
				out.write(buffer, 0, count);
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if ( in != null ) in.close();
				if ( out != null ) out.close();
			} catch( java.io.IOException e1 ) {
				e1.printStackTrace();
				throw e1;
			}
		}
	}
	
    /**
     * Maps an adapter position to the full-size photo entry; an empty entry yields an empty path,
     * and an out-of-range position throws. The thumbnails come from a different array, so both
     * arrays must list photos in the same order.
     */
    private String getPhotoPath(int position) {
        String photoFiles[] = getResources().getStringArray(R.array.Gallery195622_photo_files);
		return !"".equals(photoFiles[position]) ? (new StringBuilder()).append("Gallery195622/gallery_925701_715535_195622/").append(photoFiles[position]).toString() : "";
	}
	
    /**
     * Copies the photo, resolves a MediaStore content Uri for it and offers it to apps that accept
     * ATTACH_DATA. When no app can take the chooser, it sets the wallpaper directly from the asset
     * stream.
     */
    private void setAsWallpaper(int position) {
        if ( wallpaperEnabled ) {
           	// Older devices set the wallpaper directly; otherwise the "set as" chooser is used
           	if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.useSetAsChooser()) && wallpaperEnabled ) {
				String assetPath = getPhotoPath(position);
				if ( assetPath != "" ) {
					// wallpaperEnabled is true inside this branch, so the copy is always named
					// wallpaper.
					Uri uri = copyPhotoToGallery(position, wallpaperEnabled);
					java.io.File file = new java.io.File(uri.getPath());
					String filePath = file.getAbsolutePath();
					// Looks up an existing MediaStore row by file path. A match gives a content
					// Uri with that row id, an existing file without a row gets a new row
					// inserted, and otherwise the Uri becomes null and nothing is launched.
					android.database.Cursor cursor = getContentResolver().query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {
							"_id"
					}, "_data=? ", new String[] {
						filePath
					}, null);
					if(cursor != null && cursor.moveToFirst()) {
						int id = cursor.getInt(cursor.getColumnIndex("_id"));
						uri = Uri.withAppendedPath(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					} else if ( file.exists() ){
						android.content.ContentValues contentvalues = new ContentValues();
						contentvalues.put("_data", filePath);
						uri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentvalues);
					} else {
						uri = null;
					}
					if (cursor != null) {
						cursor.close();
					}
					if(uri != null) {
						Intent intent = new Intent("android.intent.action.ATTACH_DATA");
						intent.setDataAndType(uri, "image/*");
						intent.putExtra("mimeType", "image/*");
						// The chosen app may open the image.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						// NEW_TASK starts the chooser as a separate task from this activity.
						chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getActivityTitleForAnalytics();
						try {
							startActivity(chooser);
						} catch(ActivityNotFoundException activitynotfoundexception) {
							if (WallpaperCompat.hasFallbackHandler()) {
								WallpaperCompat.handleFallback(this);
							} else {
								try {
									if (assetPath != "") {
										try {
											// Raised before setStream so the WALLPAPER_CHANGED
											// broadcast finds it set; lowered again on failure so
											// no success toast follows the failure toast.
											wallpaperPending = true;
											java.io.InputStream inputstream = getResources().getAssets().open(assetPath);
											android.app.WallpaperManager wallpapermanager = android.app.WallpaperManager.getInstance(this);
											wallpapermanager.setStream(inputstream);
											inputstream.close();
											getActivityTitleForAnalytics();
										} catch(java.io.IOException ioexception) {
											wallpaperPending = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch(NullPointerException nullpointerexception) { }
							}
						}
					}
				}
			} else if ( wallpaperEnabled && getPhotoPath(position) != "" ) {
					try {
						wallpaperPending = true;
						java.io.InputStream inputstream = getResources().getAssets().open(getPhotoPath(position));
						android.app.WallpaperManager wallpapermanager = android.app.WallpaperManager.getInstance(this);
						wallpapermanager.setStream(inputstream);
						inputstream.close();
						getActivityTitleForAnalytics();
					} catch(java.io.IOException ioexception) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
			}
		}
	}
	
	@Override
	public final void openPhotoDetail(int position) {
        try {
            Class activityClass = Class.forName("com.elsaria.mashup.Nunavut_Culture.Gallery195622_Content");
            Intent intent = new Intent(this, activityClass);
            // An existing detail screen in the stack is reused instead of stacked again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", position);
            ActivityLauncher.launch(this, intent);
        }catch(ClassNotFoundException e) { }
	}
		
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery195622_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentChecker.check(this, "material");
	}
	
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * The item id carries the adapter position and the group id the action (1 wallpaper, 3 share),
	 * as set in onCreateContextMenu. An item id of -1 goes to super; a known group whose feature
	 * is off falls through to return true without acting.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
        int position = menuitem.getItemId();
        if ( position != -1 ) {
        	Intent intent;
			switch( menuitem.getGroupId() ) {
            default:
                return super.onContextItemSelected(menuitem);

            case 1:
                if ( wallpaperEnabled ) {
                    pendingAction = 2;
	                pendingPosition = position;
	                // Without the permission the app may not yet write the copy to external storage.
	                if ( ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED ) {
						// The dialog's positive button requests the permission with pendingAction
						// as the request code; cancel only closes it, leaving the pending position
						// unused.
						if ( ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE") ) {
							String message = getString(R.string.file_save_permission_request);
							DialogInterface.OnClickListener onclicklistener = new DialogInterface.OnClickListener() {
								public final void onClick(DialogInterface dialoginterface, int which) {
									switch ( which ) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Gallery195622.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingAction);
										break;
									}
								}
							};
							(new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).create().show();
							return true;
						} else {
							// Request code 2 is the one case that onRequestPermissionsResult
							// resumes.
							ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 2);
							return true;
						}
					} else {
						setAsWallpaper(pendingPosition);
						return true;
					}
                }
                break;

            case 3:
            	if ( shareEnabled ) {
            		intent = null;
            		if(shareEnabled) {
            			Intent shareIntent = new Intent("android.intent.action.SEND");
            			shareIntent.setType("image/jpeg");
            			String assetPath = getPhotoPath(position);
            			if(assetPath != "") {
            				// The share target gets a content Uri made from the provider authority
            				// plus the asset path, so sharing needs no copy and no storage
            				// permission; the MIME type is always image/jpeg.
            				shareIntent.putExtra("android.intent.extra.STREAM", Uri.parse((new StringBuilder()).append("content://com.elsaria.mashup.Nunavut_Culture.provider.FileAssetProvider/").append(assetPath).toString()));
            				intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            			}
            		}
            		if(intent != null) {
            			startActivity(intent);
            			return true;
            		}
            	}
                break;

            // Group 2 is never added by the shown menu code; it is consumed without any action.
            case 2:
                break;
            }
            return true;
        }
        return super.onContextItemSelected(menuitem);
	}
	
	@Override
	public void onCreate( Bundle bundle ) {
        // The receiver is registered here, and sessionId is fetched only if the constructor's -1
        // is still set.
        super.onCreate( bundle );
        IntentFilter intentfilter = new IntentFilter("android.intent.action.WALLPAPER_CHANGED");
        registerReceiver(wallpaperReceiver, intentfilter);
        if (sessionId == -1) {
	        sessionId = DisplayNames.getSessionId(this);
        }
		setToolbarTitle(R.string.Gallery195622_activity_title);
		recyclerView = ((RecyclerView) findViewById(R.id.recycler) );
		if ( recyclerView != null ) {
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                 // Example: on a 1080x1920 screen, min(360, 640) is 360, 1080/360 gives 3 columns,
                 // and tiles stay 360. On 1920x1080, min(640, 360) is 360, 1920/360 gives 5, 5 is
                 // less than 5.33 so the count becomes 6, and tiles shrink to 1920/6 = 320.
                 thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
                 columnCount = display.getWidth() / thumbnailSize;
                 // Rounding the column count up and then shrinking the tile fills the width with
                 // whole tiles instead of leaving a gap at the edge.
                 if ( (double) columnCount < (double) display.getWidth() / (double) thumbnailSize ) {
                 	columnCount = columnCount + 1;
                 }
                 thumbnailSize = display.getWidth() / columnCount;
			recyclerView.setHasFixedSize(true);
			RecyclerView.LayoutManager layoutmanager;
			// The constructor sets layoutType to 1, so the grid is used; 0 and any other value
			// give a vertical list.
			switch (layoutType) {
			default:
                layoutmanager = new LinearLayoutManager(this);
                break;

            case 0:
                layoutmanager = new LinearLayoutManager(this);
                break;

            case 1:
                layoutmanager = new GridLayoutManager(this, columnCount);
                break;
			}
			layoutManager = layoutmanager;
			recyclerView.setLayoutManager(layoutManager);
			adapter = new PhotoAdapter(this, thumbnailSize, this);
			if ( layoutType == 1 ) {
                   // Spacing is added only for the grid layout.
                   recyclerView.addItemDecoration(new ItemSpacingDecoration(this, 4.0F));
			}
			recyclerView.setAdapter(adapter);
		}
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver is final, so the same instance is
		// removed.
		unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		return super.onOptionsItemSelected(menuitem);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public void onRequestPermissionsResult( int requestCode, String permissions[], int grantResults[] ) {
		switch ( requestCode ) {
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			
			case 2:
				if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
					setAsWallpaper(pendingPosition);
				}
				return;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
		
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}
	
    int sessionId;
    protected RecyclerView recyclerView;
    PhotoAdapter adapter;
    protected RecyclerView.LayoutManager layoutManager;
    private int layoutType;
    
    /**
     * Receives every wallpaper change. It toasts only while a direct set is pending, then clears
     * the flag so one change gives one toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if ( wallpaperPending ) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
    }
	
    /**
     * Supplies square thumbnails from the photo index array; the item count equals that array's
     * length, and thumbnails come through the shared ImageCache.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
		 
        private final LayoutInflater inflater;
        private ImageCache imageLoader;
        int photoArrayId;
        private int thumbSize;
        String photoFiles[];
        Resources resources;
        private PhotoClickListener listener;
        
		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}
		
		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewholder, int position) {
			PhotoViewHolder photoHolder = (PhotoViewHolder) viewholder;
			if ( photoHolder != null && photoHolder.thumbnail != null ) {
				// The tag records which asset the view is waiting for. A cached drawable is shown
				// at once and the tag cleared; otherwise the view keeps its tag and current image,
				// and the task given to the loader holds the view and the path.
				String assetPath = (new StringBuilder()).append("Gallery195622/gallery_925701_715535_195622/").append(photoFiles[position]).toString();
                ThumbnailTask task = new ThumbnailTask(photoHolder.thumbnail, assetPath);
                photoHolder.thumbnail.setTag(assetPath);
				BitmapDrawable bitmapdrawable = imageLoader.loadDrawable(assetPath, task);
				if(bitmapdrawable != null) {
					photoHolder.thumbnail.setImageDrawable(bitmapdrawable);
					photoHolder.thumbnail.setTag(null);
				}
			}
		}
		
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewgroup, int viewType) {
			// Each cell gets the thumbnail size and the click listener so the holder can size its
			// image and report taps.
			View view = LayoutInflater.from(viewgroup.getContext()).inflate(R.layout.index_grid_entry, viewgroup, false);
                   return new PhotoViewHolder(view, thumbSize, listener);
		}
		
		public PhotoAdapter(Context context, int size, PhotoClickListener clickListener) {
			super();
			imageLoader = null;
			photoArrayId = R.array.Gallery195622_photo_index_files;
			inflater = LayoutInflater.from(context);
			imageLoader = ImageCache.getInstance(context);
			resources = context.getResources();
			photoFiles = resources.getStringArray(photoArrayId);
			thumbSize = size;
			listener = clickListener;
		}
		
        /**
         * Each holder forces its thumbnail to a size x size square and offers a context menu only
         * when wallpaper or share is enabled.
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
            public PhotoViewHolder(View view, int size, PhotoClickListener clickListener) {
                   super(view);
                   thumbnail = null;
                   listener = clickListener;
                   view.setOnClickListener(this);
				if ( wallpaperEnabled || shareEnabled ) {
					view.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				if(thumbnail != null) {
					thumbnail.setLayoutParams(new android.widget.LinearLayout.LayoutParams(size, size));
				}
			}
	
		    private PhotoClickListener listener;
			ImageView thumbnail;
			
			@Override
			public final void onClick(View view) {
				if( listener != null ) {
					int position = getAdapterPosition();
					listener.openPhotoDetail(position);
				}
				
			}
		
			@Override
			public final void onCreateContextMenu(ContextMenu contextmenu, View view, ContextMenu.ContextMenuInfo contextmenuinfo) {
				int position = getAdapterPosition();
                contextmenu.setHeaderTitle(R.string.photo_context_menu_title);
				if ( wallpaperEnabled ) {
					contextmenu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}
				if ( shareEnabled ) {
					contextmenu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
        
    }

}
