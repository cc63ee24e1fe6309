/*
 * Inflates the home layout and, once its view exists, puts a new OneFragment into the
 * hotlistContent container.
 */
package hk.obvotix.fullmark;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

//主頁: 按鈕的 android:onClick 由 MainActivity 處理; 精選樓盤橫列由 OneFragment 顯示
public class HomeFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The child fragment manager ties the nested fragment to this fragment's lifecycle; this
		// runs in onViewCreated because the container must already be inflated.
		getChildFragmentManager().beginTransaction().replace(R.id.hotlistContent, new OneFragment()).commit();
	}
}
