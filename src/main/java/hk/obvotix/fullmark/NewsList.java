package hk.obvotix.fullmark;

/** 地產新聞: 即 ArtList, 沒有指定作者時用其他新聞按鈕所送的 PHK_NEWSPROP */
public class NewsList extends ArtList {

	@Override
	public void onChangeLocale() {
		if (!getIntent().hasExtra("author_code")) getIntent().putExtra("author_code", "PHK_NEWSPROP");
		super.onChangeLocale();
	}
}
