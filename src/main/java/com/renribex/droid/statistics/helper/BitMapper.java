/*
 * Downloads an image from a URL with Volley and shows it in either an ImageButton or an ImageView,
 * all from inside the constructor. The constructor picks the target, builds an ImageRequest and
 * adds it to the AppController's shared request queue. The response listener later reads the
 * imageButton and imageView fields to decide where the bitmap goes. Bitmaps of 50,000,000 bytes or
 * more are recycled and never shown.
 */
package com.renribex.droid.statistics.helper;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.renribex.droid.statistics.app.AppController;

public class BitMapper {

        private ImageButton imageButton;
        private ImageView imageView;
        private String url;

        public BitMapper(String url, ImageButton sampleButton, ImageView imageView){
            this.url = url;

            // When both targets are passed, the button wins and the view is ignored. When both are
            // null, both fields stay null and the response is never displayed.
            if(sampleButton != null){
                this.imageButton = sampleButton;
                this.imageView = null;
            }
            else if(imageView != null){
                this.imageButton = null;
                this.imageView = imageView;
            }
            try{
                // protocol-relative URLs are requested over https
                String requestUrl = url;
                if (url.startsWith("//")){
                    requestUrl = "https:"+ url;
                }
                // A maximum width and height of 0 tell Volley not to scale the image down, so it
                // is decoded at full size.
                ImageRequest req = new ImageRequest(requestUrl,
                        new Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                try{
                                    // getByteCount is width × height × bytes per pixel, so
                                    // 5000×2500 at four bytes per pixel reaches exactly
                                    // 50,000,000. The throw is caught at the outer catch and only
                                    // logged, so the target keeps whatever image it showed before.
                                    if (response.getByteCount() >= 50000000) {
                                        try{
                                            response.recycle();
                                        }catch(Exception ex){
                                            Log.e("BITMAP ERROR",ex.toString());
                                        }
                                        throw new IllegalArgumentException("File Size too big!");
                                    }
                                    if (imageButton != null) {
                                        try{
                                            imageButton.setImageBitmap(response);
                                        }catch(IllegalArgumentException ex){
                                            Log.e("BITMAP ERROR",ex.toString());
                                            imageButton.setImageBitmap(null);
                                        }

                                    } else if (imageView != null) {
                                        try{
                                            imageView.setImageBitmap(response);
                                        }catch(IllegalArgumentException ex){
                                            imageView.setImageBitmap(null);
                                            Log.e("BITMAP ERROR",ex.toString());
                                        }

                                    }
                                }
                                catch(IllegalArgumentException ex){
                                    Log.e("BITMAP ERROR",ex.toString());
                                }
                            }
                        }, 0, 0, null,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });

                // The request tag is built from the url as passed, not from the rewritten
                // requestUrl.
                AppController.getInstance().addToRequestQueue(req, "req_image_".concat(url));


            }
            catch(Exception ex){
                // A null url fails at startsWith and ends up here, and the button's image is
                // cleared if a button was set.
                Log.e("BITMAP ERROR",ex.toString());
                if (imageButton != null) {
                    imageButton.setImageBitmap(null);
                }
            }

        }

}
