/*
 * Holds one row's text, optional bitmap, related entity and integer key, and orders rows by key
 * and then by text.
 */
package com.renladex.gsoclient.ClientUI;

import android.graphics.Bitmap;

import com.renladex.gsoclient.Data.Entity;

public class ImageAndTextItem 
    {
            private String _text = "";
            private Bitmap _image = null;
            private Entity _entity = null;
            private int _key = 0;

            public ImageAndTextItem(String text, Bitmap image, Entity entity, int key)
            {
                    _text = text;
                    _image = image;
                    _entity = entity;
                    _key = key;
            }

            public String text()
            {
                    return _text;
            }

            public Bitmap image()
            {
                    return _image;
            }
            
            public Entity entity()
            {
            	return _entity;
            }
            
            public int key()
            {
                    return _key;
            }

            public int compareTo(ImageAndTextItem obj)
            {
                    // Orders by key difference first, e.g. keys 3 and 5 give -2 and text is
                    // ignored; only equal keys fall through to comparing text.
                    int ret = _key - obj.key();
                    if (ret == 0)
                            ret = _text.compareTo(obj.text());

                    return ret;
            }
    }
