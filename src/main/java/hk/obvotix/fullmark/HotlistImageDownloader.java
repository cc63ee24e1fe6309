package hk.obvotix.fullmark;

//熱門樓盤圖片: 與 ImageDownloader 相同
public class HotlistImageDownloader extends ImageDownloader {
}
