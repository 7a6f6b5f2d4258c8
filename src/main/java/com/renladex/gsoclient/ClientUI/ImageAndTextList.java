/*
 * A list of image-and-text items that can hand out its texts in the same order, as the adapter's
 * constructor needs.
 */
package com.renladex.gsoclient.ClientUI;

import java.util.ArrayList;
import java.util.List;

public class ImageAndTextList extends ArrayList<ImageAndTextItem>
{
        private static final long serialVersionUID = -5558638119221829447L;

        public List<String> strings()
        {
                // A new list on each call, so changing it leaves the items untouched.
                ArrayList<String> s = new ArrayList<String>();
                for (ImageAndTextItem obj : this)
                {
                        s.add(obj.text());
                }

                return s;
        }
}
