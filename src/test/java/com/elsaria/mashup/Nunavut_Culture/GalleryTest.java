/*
 * Checks the photo gallery screen: the thumbnail grid, opening a full-size photo, and a cell's
 * context-menu items for wallpaper and sharing. It also checks the file provider that serves the
 * bundled photo assets. Each test builds a fresh Gallery195622 and picks context items by group id
 * through pickFromContextMenu. The storage permission flow is driven by calling
 * onRequestPermissionsResult directly, and media store inserts are read back through
 * host.mediaRows.
 */
package com.elsaria.mashup.Nunavut_Culture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * Asset folder of the photos, used both to build provider URIs and to open the same asset
     * directly so sizes can be compared.
     */
    private static final String FOLDER = "Gallery195622/gallery_925701_715535_195622/";

    private AppHost host;
    private Gallery195622 gallery;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        gallery = Robolectric.buildActivity(Gallery195622.class).setup().get();
        host.run();
    }

    private RecyclerView grid() {
        return gallery.findViewById(R.id.recycler);
    }

    /** Long press on a cell, then the item of the given group in its context menu. */
    private void pickFromContextMenu(int position, int group) {
        RecyclerView.ViewHolder holder = grid().findViewHolderForAdapterPosition(position);
        ContextMenuBuilder menu = new ContextMenuBuilder(gallery);
        ((Gallery195622.PhotoAdapter.PhotoViewHolder) holder).onCreateContextMenu(menu, holder.itemView, null);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // The first item in the requested group is selected: group 1 is the wallpaper item and
            // group 3 is share in these tests.
            if (item.getGroupId() == group) {
                gallery.onContextItemSelected(item);
                host.run();
                return;
            }
        }
        throw new AssertionError("no menu item of group " + group);
    }

    @Test
    public void gridShowsEveryThumbnailInSquareCells() {
        RecyclerView grid = grid();
        String[] thumbnails = gallery.getResources().getStringArray(R.array.Gallery195622_photo_index_files);
        assertEquals(thumbnails.length, grid.getAdapter().getItemCount());
        // The child count equals the item count, so every cell is laid out at once and can be
        // checked.
        assertEquals(thumbnails.length, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView thumbnail = grid.getChildAt(i).findViewById(R.id.thumbnail);
            assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
            assertEquals(160, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
            // Equal width and height in the layout params keeps each cell square.
            assertEquals(thumbnail.getLayoutParams().width, thumbnail.getLayoutParams().height);
            assertEquals(null, thumbnail.getTag());
        }
    }

    @Test
    public void tapOpensTheFullSizePhotoOfThatIndex() {
        grid().getChildAt(2).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Gallery195622_Content.class.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of passing by chance.
        assertEquals(2, intent.getIntExtra("index_position", -1));

        // The detail activity is started with the exact intent the grid sent, so the index travels
        // through the extra.
        Gallery195622_Content detail = Robolectric.buildActivity(Gallery195622_Content.class, intent).setup().get();
        BitmapDrawable photo = (BitmapDrawable) detail.photoView.getDrawable();
        assertEquals(640, photo.getBitmap().getWidth());
        assertEquals(gallery.getString(R.string.Gallery195622_activity_title), detail.getTitle().toString());
    }

    @Test
    public void wallpaperAsksForStorageThenCopiesThePhotoAndOffersSetAs() {
        pickFromContextMenu(1, 1);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 2 is what the activity must answer to in onRequestPermissionsResult below.
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Kally's Mashup/wallpaper.jpg");
        // Nothing is copied until the permission is granted.
        assertFalse(copy.exists());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A result of 0 is PERMISSION_GRANTED, which triggers the copy to Pictures.
        gallery.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});

        assertTrue(copy.exists());
        assertEquals(1, host.mediaRows.size());
        // The single media row points at the copied file and was inserted into the external images
        // collection.
        assertEquals(copy.getAbsolutePath(), host.mediaRows.get(0).getAsString("_data"));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString(), host.mediaRows.get(0).getAsString("uri"));
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        // The chooser may not be the first activity started, so at most one earlier intent is
        // skipped.
        if (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            chooser = shadowOf(gallery).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The attach intent uses the inserted row's URI, with id 1 for the first insert.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", attach.getData().toString());
    }

    @Test
    public void shareSendsTheProvidersUriWhichServesTheAsset() throws Exception {
        // Cell index 3 maps to photo_4.jpg, because the file names count from one.
        pickFromContextMenu(3, 3);
        Intent chooser = shadowOf(gallery).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.elsaria.mashup.Nunavut_Culture.provider.FileAssetProvider/" + FOLDER + "photo_4.jpg", uri.toString());

        ContentResolver resolver = host.app.getContentResolver();
        long length;
        // The asset's own length is the reference that the provider's reported SIZE and served
        // bytes must both match.
        try (AssetFileDescriptor asset = host.app.getAssets().openFd(FOLDER + "photo_4.jpg")) {
            length = asset.getLength();
        }
        // A null projection must still return display name, size and MIME type.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("photo_4.jpg", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
            assertEquals("image/jpeg", cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)));
        }
        try (AssetFileDescriptor served = resolver.openAssetFileDescriptor(uri, "r"); InputStream in = served.createInputStream()) {
            // The whole served stream is read, so a truncated descriptor would fail here.
            assertEquals(length, in.readAllBytes().length);
        }
        Uri missing = Uri.parse("content://com.elsaria.mashup.Nunavut_Culture.provider.FileAssetProvider/" + FOLDER + "none.jpg");
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            throw new AssertionError("a missing asset was opened");
        } catch (FileNotFoundException e) {
            // A missing asset raises FileNotFoundException whose message is unable_to_open_file
            // formatted with the URI.
            assertEquals(gallery.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }
}
