package hk.obvotix.fullmark;

import android.content.Context;

//樓盤列表圖片: 與 MapImageLoader 相同
public class PropListImageLoader extends MapImageLoader {

	public PropListImageLoader(Context context) {
		super(context);
	}
}
