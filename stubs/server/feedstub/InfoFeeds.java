package feedstub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's feeds for the app's info screens (transactions, haunted houses, branches, schools, videos,
 * articles), computed from the tab-separated files of stubs/server/data/info. Lists are filtered by the request
 * and paged by start/count; details are looked up by ref/sno. Empty fields are left out (the app reads the text
 * of every element it meets). English is answered for lang=en or the *_en.php feeds, Chinese otherwise.
 */
class InfoFeeds {

	static void register(Map<String, FeedServer.Feed> routes) {
		routes.put("tran_search.php", r -> tranSearch(r, false));
		routes.put("tran_search_en.php", r -> tranSearch(r, true));
		routes.put("tran_detail.php", r -> tranDetail(r, false));
		routes.put("tran_detail_en.php", r -> tranDetail(r, true));
		routes.put("haunted_search.php", InfoFeeds::hauntedSearch);
		routes.put("haunted_detail.php", InfoFeeds::hauntedDetail);
		routes.put("branch2v.php", InfoFeeds::branches);
		routes.put("school_district.php", InfoFeeds::schoolDistricts);
		routes.put("school_search.php", InfoFeeds::schoolSearch);
		routes.put("school_detail.php", InfoFeeds::schoolDetail);
		routes.put("youtube_search.php", InfoFeeds::videos);
		routes.put("article_search.php", InfoFeeds::articles);
	}

	static final String WEB = "https://app.listings.example/agent/";
	static final Map<String, String[]> WORDS = new HashMap<String, String[]>();
	static {
		String[][] w = { { "E", "東", "East" }, { "S", "南", "South" }, { "W", "西", "West" }, { "N", "北", "North" },
				{ "SE", "東南", "South East" }, { "NW", "西北", "North West" }, { "R", "住宅", "Residential" }, { "P", "車位", "Parking" },
				{ "KWT", "觀塘", "Kwun Tong" }, { "KDH", "鑽石山", "Diamond Hill" }, { "KNC", "牛池灣", "Ngau Chi Wan" },
				{ "KSP", "新蒲崗", "San Po Kong" }, { "KWH", "黃大仙", "Wong Tai Sin" }, { "KKB", "九龍灣", "Kowloon Bay" },
				{ "KKC", "九龍城", "Kowloon City" }, { "1", "幼稚園", "Kindergarten" }, { "2", "小學", "Primary" }, { "3", "中學", "Secondary" },
				{ "AM", "上午", "A.M." }, { "PM", "下午", "P.M." }, { "WD", "全日", "Whole Day" }, { "AIDED", "資助", "Aided" },
				{ "GOV", "官立", "Government" }, { "DSS", "直資", "Direct Subsidy" }, { "PRIV", "私立", "Private" },
				{ "COED", "男女校", "Co-ed" }, { "BOYS", "男校", "Boys" }, { "GIRLS", "女校", "Girls" }, { "NONE", "不適用", "N/A" },
				{ "CATH", "天主教", "Catholic" }, { "PROT", "基督教", "Protestant" }, { "BUDD", "佛教", "Buddhist" } };
		for (String[] x : w) WORDS.put(x[0], x);
	}

	/** a code in the request's language */
	static String word(String code, boolean en) {
		String[] x = WORDS.get(code);
		return x == null ? code : x[en ? 2 : 1];
	}

	static boolean en(FeedServer.Request r) {
		return "en".equals(r.get("lang"));
	}

	static List<String[]> rows(String file) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(FeedServer.data("info/" + file).toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
		return rows;
	}

	static String[] find(List<String[]> rows, String key) {
		for (String[] row : rows) if (row[0].equals(key)) return row;
		return null;
	}

	/** appends &lt;name&gt;value&lt;/name&gt;, or nothing when the value is empty */
	static void el(StringBuilder sb, String name, String value) {
		if (value != null && !value.isEmpty()) sb.append('<').append(name).append('>').append(FeedServer.esc(value)).append("</").append(name).append(">\n");
	}

	/** wraps records in a root, paging them by start/count when paged */
	static FeedServer.Response answer(FeedServer.Request r, List<String> records, boolean paged) {
		int start = paged ? Math.max(0, r.getInt("start", 0)) : 0, count = paged ? r.getInt("count", 20) : records.size();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<rss>\n");
		for (int i = start; i < Math.min(records.size(), start + count); i++) sb.append(records.get(i));
		return FeedServer.Response.xml(sb.append("</rss>\n").toString());
	}

	/** a building's names and streets (buildings.tsv district,cbuilding,building,cstreet,street), for the keyword */
	static String named(String[] b) {
		return String.join(" ", Arrays.copyOfRange(b, 1, 5)).toLowerCase();
	}

	// ---- transactions: transactions.tsv ref,yearsago,month,day,district,usage,floor,unit,gross,saleable,price,facing

	static String year(String[] t) {
		return String.valueOf(Year.now().getValue() - Integer.parseInt(t[1]));
	}

	static String address(String[] b, String[] t, boolean en) {
		return en ? "Flat " + t[7] + ", " + t[6] + "/F, " + b[2] + ", " + b[4] : b[3] + b[1] + t[6] + "樓" + t[7] + "室";
	}

	static FeedServer.Response tranSearch(FeedServer.Request r, boolean en) throws Exception {
		String district = r.get("district"), usage = r.get("usage"), bldg = r.get("bldg", "").toLowerCase(), mth = r.get("mth");
		int s1 = r.getInt("saleable1", 0), s2 = r.getInt("saleable2", Integer.MAX_VALUE);
		List<String[]> buildings = rows("buildings.tsv"), found = new ArrayList<String[]>();
		for (String[] t : rows("transactions.tsv")) {
			String[] b = find(buildings, t[4]);
			int area = Integer.parseInt(t[9]);
			if ((district == null || district.equals(t[4])) && (usage == null || usage.equals(t[5])) && area >= s1 && area < s2
					&& year(t).equals(r.get("yr")) && (mth == null || mth.equals(t[2]))
					&& named(b).contains(bldg)) found.add(t);
		}
		found.sort(Comparator.comparing((String[] t) -> Integer.parseInt(t[2]) * 100 + Integer.parseInt(t[3])).reversed().thenComparing(t -> t[0]));
		List<String> out = new ArrayList<String>();
		for (String[] t : found) {
			StringBuilder sb = new StringBuilder("<result>\n");
			el(sb, "ref", t[0]);
			el(sb, "year", year(t));
			el(sb, "input", String.format("%s-%02d-%02d", year(t), Integer.parseInt(t[2]), Integer.parseInt(t[3])));
			el(sb, "district", t[4]);
			el(sb, "address", address(find(buildings, t[4]), t, en));
			el(sb, "prhgarden", t[9]);
			el(sb, "price", t[10]);
			el(sb, "floor", t[6]);
			el(sb, "block_no", t[7]);
			out.add(sb.append("</result>\n").toString());
		}
		return answer(r, out, true);
	}

	static FeedServer.Response tranDetail(FeedServer.Request r, boolean en) throws Exception {
		List<String> out = new ArrayList<String>();
		String[] t = find(rows("transactions.tsv"), r.get("ref", ""));
		if (t != null && year(t).equals(r.get("yr"))) {
			String[] b = find(rows("buildings.tsv"), t[4]);
			double price = Double.parseDouble(t[10]) * 10000;
			StringBuilder sb = new StringBuilder("<item>\n");
			el(sb, "ref", t[0]);
			el(sb, "input", String.format("%s-%02d-%02d", year(t), Integer.parseInt(t[2]), Integer.parseInt(t[3])));
			el(sb, "nature", en ? "Sale" : "買賣");
			el(sb, "usage", word(t[5], en));
			el(sb, "district", word(t[4], en));
			el(sb, "building", b[2]);
			el(sb, "cbuilding", b[1]);
			el(sb, "street", b[4]);
			el(sb, "cstreet", b[3]);
			el(sb, "caddress", address(b, t, false));
			el(sb, "eaddress", address(b, t, true));
			el(sb, "gross", t[8]);
			el(sb, "prhgarden", t[9]);
			el(sb, "price", t[10]);
			if (!t[8].isEmpty()) el(sb, "unitpriceg", String.valueOf(Math.round(price / Integer.parseInt(t[8]))));
			el(sb, "unitpricesprh", String.valueOf(Math.round(price / Integer.parseInt(t[9]))));
			if (!t[11].isEmpty()) el(sb, "facing", word(t[11], en));
			out.add(sb.append("</item>\n").toString());
		}
		return answer(r, out, false);
	}

	// ---- haunted houses: haunted.tsv ref,casedate,district,floor,cremark,eremark (no lang is sent: Chinese)

	static FeedServer.Response hauntedSearch(FeedServer.Request r) throws Exception {
		String district = r.get("district"), bldg = r.get("bldg", "").toLowerCase();
		List<String[]> buildings = rows("buildings.tsv");
		List<String> out = new ArrayList<String>();
		List<String[]> found = rows("haunted.tsv");
		found.sort(Comparator.comparing((String[] h) -> h[1]).reversed());
		for (String[] h : found) {
			String[] b = find(buildings, h[2]);
			if ((district != null && !district.equals(h[2])) || !named(b).contains(bldg)) continue;
			StringBuilder sb = new StringBuilder("<result>\n");
			el(sb, "ref", h[0]);
			el(sb, "casedate", h[1]);
			el(sb, "district", h[2]);
			el(sb, "address", b[3] + b[1]);
			el(sb, "floor", h[3]);
			el(sb, "remark", h[4]);
			out.add(sb.append("</result>\n").toString());
		}
		return answer(r, out, true);
	}

	static FeedServer.Response hauntedDetail(FeedServer.Request r) throws Exception {
		List<String> out = new ArrayList<String>();
		String[] h = find(rows("haunted.tsv"), r.get("ref", ""));
		if (h != null) {
			String[] b = find(rows("buildings.tsv"), h[2]);
			StringBuilder sb = new StringBuilder("<item>\n");
			el(sb, "ref", h[0]);
			el(sb, "casedate", h[1]);
			el(sb, "district", word(h[2], false));
			el(sb, "building", b[2]);
			el(sb, "cbuilding", b[1]);
			el(sb, "street", b[4]);
			el(sb, "cstreet", b[3]);
			el(sb, "caddress", b[3] + b[1] + h[3] + "樓");
			el(sb, "eaddress", h[3] + "/F, " + b[2] + ", " + b[4]);
			el(sb, "remark", h[4] + " / " + h[5]);
			out.add(sb.append("</item>\n").toString());
		}
		return answer(r, out, false);
	}

	// ---- branches: branches.tsv ref,cname,ename,caddress,eaddress,tel,fax,email (all of them, no paging)

	static FeedServer.Response branches(FeedServer.Request r) throws Exception {
		List<String> out = new ArrayList<String>();
		String[] names = { "ref", "cname", "ename", "caddress", "eaddress", "tel", "fax", "email" };
		for (String[] b : rows("branches.tsv")) {
			StringBuilder sb = new StringBuilder("<item>\n");
			for (int i = 0; i < names.length; i++) el(sb, names[i], b[i]);
			el(sb, "photo", WEB + "images/branch/" + b[0] + ".jpg");
			el(sb, "map", WEB + "images/map/" + b[0] + ".png");
			out.add(sb.append("</item>\n").toString());
		}
		return answer(r, out, false);
	}

	// ---- schools: school_districts.tsv dcode,cname,ename; schools.tsv sno,type,dcode,cname,ename,caddress,eaddress,
	//      tel,fax,email,website,session,finance,gender,religion

	static FeedServer.Response schoolDistricts(FeedServer.Request r) throws Exception {
		List<String> out = new ArrayList<String>();
		for (String[] d : rows("school_districts.tsv"))
			out.add("<result>\n<dcode>" + d[0] + "</dcode>\n<name>" + FeedServer.esc(d[en(r) ? 2 : 1]) + "</name>\n</result>\n");
		return answer(r, out, false);
	}

	static FeedServer.Response schoolSearch(FeedServer.Request r) throws Exception {
		List<String> out = new ArrayList<String>();
		for (String[] s : rows("schools.tsv"))
			if (s[1].equals(r.get("type")) && s[2].equals(r.get("dcode")))
				out.add("<result>\n<sno>" + s[0] + "</sno>\n<name>" + FeedServer.esc(s[en(r) ? 4 : 3]) + "</name>\n</result>\n");
		return answer(r, out, true);
	}

	static FeedServer.Response schoolDetail(FeedServer.Request r) throws Exception {
		List<String> out = new ArrayList<String>();
		String[] s = find(rows("schools.tsv"), r.get("sno", ""));
		boolean en = en(r);
		if (s != null) {
			StringBuilder sb = new StringBuilder("<item>\n");
			String[] names = { "sno", "type", "dcode", "cname", "ename", "caddress", "eaddress", "tel", "fax", "email", "website",
					"schoolsession", "financetype", "schooltype", "religion" };
			for (int i = 0; i < names.length; i++) el(sb, names[i], i == 1 || i > 10 ? word(s[i], en) : s[i]);
			if (s[1].equals("2")) el(sb, "schoolnet", s[2]);
			out.add(sb.append("</item>\n").toString());
		}
		return answer(r, out, false);
	}

	// ---- videos: videos.tsv sno,indate,ctitle,etitle,ccontent,econtent,videoid (newest first)

	static FeedServer.Response videos(FeedServer.Request r) throws Exception {
		boolean en = en(r);
		List<String> out = new ArrayList<String>();
		for (String[] v : rows("videos.tsv")) {
			StringBuilder sb = new StringBuilder("<result>\n");
			el(sb, "sno", v[0]);
			el(sb, "indate", v[1]);
			el(sb, "title", v[en ? 3 : 2]);
			el(sb, "content", v[en ? 5 : 4]);
			el(sb, "pic", WEB + "images/youtube/" + v[6] + ".jpg");
			el(sb, "link", "https://www.youtube.com/embed/" + v[6]);
			out.add(sb.append("</result>\n").toString());
		}
		return answer(r, out, true);
	}

	// ---- articles: articles.tsv pid,author_code,writedate,ctitle,etitle, by author code, newest first

	static FeedServer.Response articles(FeedServer.Request r) throws Exception {
		List<String> out = new ArrayList<String>();
		List<String[]> found = rows("articles.tsv");
		found.sort(Comparator.comparing((String[] a) -> a[2]).reversed());
		for (String[] a : found) {
			if (!a[1].equals(r.get("author_code"))) continue;
			StringBuilder sb = new StringBuilder("<result>\n");
			el(sb, "pid", a[0]);
			el(sb, "author_code", a[1]);
			el(sb, "writedate", a[2]);
			el(sb, "title", a[en(r) ? 4 : 3]);
			el(sb, "link", "https://www.agency-site.example/news.php?pid=" + a[0]);
			out.add(sb.append("</result>\n").toString());
		}
		return answer(r, out, true);
	}
}
