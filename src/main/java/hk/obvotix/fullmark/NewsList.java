package hk.obvotix.fullmark;

/** 地產新聞: 即 ArtList, 作者為其他新聞按鈕所送的 PHK_NEWSPROP */
public class NewsList extends ArtList {

	@Override
	public void onChangeLocale() {
		getIntent().putExtra("author_code", "PHK_NEWSPROP");
		super.onChangeLocale();
	}
}
