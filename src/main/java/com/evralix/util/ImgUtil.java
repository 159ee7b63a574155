/*
 * Produces bitmaps from videos and image Uris and writes bitmaps out as JPEG. Video frames come
 * from MediaMetadataRetriever, which is released in a finally block in both extract methods.
 * getBitmapFormUri decodes an image in two passes: first reading only its size to pick a sample
 * factor, then decoding the reduced image. compressImage then re-encodes that image at JPEG
 * quality 60 and decodes it again.
 */
package com.evralix.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImgUtil {
	/**
	 * Returns a frame chosen by the platform, or null after logging the path when the source
	 * cannot be read.
	 */
	public static Bitmap extractThumbFromMp4(String selectedVideoFilePath){
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
				retriever.setDataSource(selectedVideoFilePath);
				return retriever.getFrameAtTime();
			} catch (Exception ex) {
				Log.e("MicroMsgVideoShare", "path:"+selectedVideoFilePath);
				return null;
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
				}
			}
    }
	public static Bitmap extractThumbFromMp4(String selectedVideoFilePath,int time){
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
				retriever.setDataSource(selectedVideoFilePath);
				// time is passed on as microseconds, the unit getFrameAtTime expects.
				return retriever.getFrameAtTime(time);
			} catch (Exception ex) {
				Log.e("MicroMsgVideoShare", "path:"+selectedVideoFilePath);
				return null;
			} finally {
				try {
					retriever.release();
				} catch (Exception e) {
				}
			}
    }
	
    /**
     * Writes at full JPEG quality, replacing any existing file; null arguments do nothing.
     */
    public static void saveCroppedImage(Bitmap bmp, File file) {
       if (bmp == null || file == null)return ;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    public static Bitmap getBitmapFormUri(Activity ac, Uri uri) throws FileNotFoundException, IOException {
        InputStream input = ac.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        // With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
        // decoded. The stream is consumed, so it is reopened below.
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        int originalWidth = onlyBoundsOptions.outWidth;
        int originalHeight = onlyBoundsOptions.outHeight;
        // A size of -1 means the data could not be decoded as an image.
        if ((originalWidth == -1) || (originalHeight == -1))
            return null;
        //宽度以540为标准
        float ww = 540f;//这里设置宽度为540f
        int be = 1;//be=1表示不缩放
        // Only landscape images wider than 540 are reduced. For example, 2000x1000 gives 2000/540
        // = 3, which the decoder rounds down to a power of two, 2, producing 1000x500. Portrait
        // images are never subsampled.
        if (originalWidth > originalHeight && originalWidth > ww) {//如果宽度大的话根据宽度固定大小缩放
            be = (int) (originalWidth / ww);
        }
        if (be <= 0)
            be = 1;
        //比例压缩
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = be;//设置缩放比例
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        input = ac.getContentResolver().openInputStream(uri);
        Bitmap bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();
        return compressImage(bitmap);//再进行质量压缩
    }
    
    public static Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The round trip through JPEG bytes gives the returned bitmap quality-60 compression loss,
        // while the input bitmap is left as it was.
        image.compress(Bitmap.CompressFormat.JPEG, 60, baos);// 质量压缩方法，这里压缩60%，把压缩后的数据存放到baos中 (100表示不压缩，0表示压缩到最小)
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中  
        Bitmap bitmap = BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片  
        return bitmap;
    }

}
