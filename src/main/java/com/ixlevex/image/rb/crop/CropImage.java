/*
 * Reads the image into bitmap, computes frame, and shows a copy with the frame outlined above
 * Cancel and Save buttons. save() cuts frame out of the unmarked bitmap and writes it as a JPEG
 * named "crop_" plus the source name, in the same folder. onCreate sets the three fields that
 * save() reads, and the Save button exists only after onCreate has passed its null-bitmap exit.
 */
package com.ixlevex.image.rb.crop;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the image at the "image-path" extra to the largest centred frame of aspectX:aspectY.
 * Save finishes with RESULT_OK and "image-path" set to the cropped JPEG; Cancel, back or an
 * unreadable image finish with RESULT_CANCELED.
 */
public class CropImage extends AppCompatActivity {
    Bitmap bitmap;
    Rect frame;
    File imageFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra leaves imageFile null; a path that is not a regular file, or does not
        // decode, leaves bitmap null. Both cases take the cancel exit.
        String path = getIntent().getStringExtra("image-path");
        imageFile = path == null ? null : new File(path);
        if (imageFile != null && imageFile.isFile()) {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        int aspectX = getIntent().getIntExtra("aspectX", 1);
        int aspectY = getIntent().getIntExtra("aspectY", 1);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int frameWidth = width;
        // The frame first spans the full width and, if that is too tall, spans the full height
        // instead. Example: 600x600 at 3:5 gives 600*5/3 = 1000 > 600, so the frame is 600 high
        // and 600*3/5 = 360 wide, at left (600-360)/2 = 120, top 0.
        int frameHeight = width * aspectY / aspectX;
        if (frameHeight > height) {
            frameHeight = height;
            frameWidth = height * aspectX / aspectY;
        }
        int left = (width - frameWidth) / 2;
        int top = (height - frameHeight) / 2;
        frame = new Rect(left, top, left + frameWidth, top + frameHeight);

        // The outline goes on a mutable copy so the crop save() takes from bitmap carries no frame
        // line.
        Bitmap shown = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        // A 600 px wide image gives a 6 px stroke; anything under 200 px wide gets the floor of 2.
        paint.setStrokeWidth(Math.max(2, width / 100));
        new Canvas(shown).drawRect(frame, paint);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView imageView = new ImageView(this);
        imageView.setImageBitmap(shown);
        root.addView(imageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No setResult here, so the activity ends with the default RESULT_CANCELED.
                finish();
            }
        });
        Button save = new Button(this);
        save.setText("Save");
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        LinearLayout.LayoutParams half = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        buttons.addView(cancel, half);
        buttons.addView(save, half);
        root.addView(buttons);
        setContentView(root);
    }

    final void save() {
        Bitmap cropped = Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
        File out = new File(imageFile.getParentFile(), "crop_" + imageFile.getName());
        try (FileOutputStream stream = new FileOutputStream(out)) {
            cropped.compress(Bitmap.CompressFormat.JPEG, 90, stream);
            setResult(RESULT_OK, new Intent().putExtra("image-path", out.getPath()));
        } catch (IOException e) {
            e.printStackTrace();
            // If opening, writing or closing the stream throws, the result becomes
            // RESULT_CANCELED, even when closing fails after RESULT_OK was set.
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
