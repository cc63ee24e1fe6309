package feedstub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's feeds for the app's info screens (transactions, haunted houses, branches, schools, videos,
 * articles), computed from the tab-separated files of stubs/server/data/info: lists are filtered by the request
 * and paged by start/count, details looked up by ref/sno. An empty field is sent as an empty element. English
 * for lang=en or the *_en.php feeds, Chinese otherwise.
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

	static List<String[]> rows(String file) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : Files.readAllLines(FeedServer.data("info/" + file).toPath(), StandardCharsets.UTF_8))
			if (!line.isEmpty() && !line.startsWith("#")) rows.add(line.split("\t", -1));
		return rows;
	}

	static String[] find(String file, String key) throws Exception {
		for (String[] row : rows(file)) if (row[0].equals(key)) return row;
		return null;
	}

	/** a code of the data files in Chinese or English (words.tsv) */
	static String word(String code, boolean en) throws Exception {
		String[] w = find("words.tsv", code);
		return w == null ? code : w[en ? 2 : 1];
	}

	static boolean en(FeedServer.Request r) {
		return "en".equals(r.get("lang"));
	}

	/** the records in a root, paged by start/count when paged */
	static FeedServer.Response answer(FeedServer.Request r, List<String> records, boolean paged) {
		return paged ? FeedServer.rss(records, r.getInt("start", 0), r.getInt("count", 20)) : FeedServer.rss(records, 0, records.size());
	}

	/** a building's names and streets (buildings.tsv district,cbuilding,building,cstreet,street), for the keyword */
	static String named(String[] b) {
		return String.join(" ", Arrays.copyOfRange(b, 1, 5)).toLowerCase();
	}

	// transactions.tsv ref,yearsago,month,day,district,usage,floor,unit,gross,saleable,price,facing

	static String year(String[] t) {
		return String.valueOf(Year.now().getValue() - Integer.parseInt(t[1]));
	}

	static String date(String[] t) {
		return String.format("%s-%02d-%02d", year(t), Integer.parseInt(t[2]), Integer.parseInt(t[3]));
	}

	static String address(String[] b, String[] t, boolean en) {
		return en ? "Flat " + t[7] + ", " + t[6] + "/F, " + b[2] + ", " + b[4] : b[3] + b[1] + t[6] + "樓" + t[7] + "室";
	}

	static FeedServer.Response tranSearch(FeedServer.Request r, boolean en) throws Exception {
		String district = r.get("district"), usage = r.get("usage"), bldg = r.get("bldg", "").toLowerCase(), mth = r.get("mth");
		int s1 = r.getInt("saleable1", 0), s2 = r.getInt("saleable2", Integer.MAX_VALUE);
		List<String[]> found = new ArrayList<String[]>();
		for (String[] t : rows("transactions.tsv")) {
			int area = Integer.parseInt(t[9]);
			if ((district == null || district.equals(t[4])) && (usage == null || usage.equals(t[5])) && area >= s1 && area < s2
					&& year(t).equals(r.get("yr")) && (mth == null || mth.equals(t[2]))
					&& named(find("buildings.tsv", t[4])).contains(bldg)) found.add(t);
		}
		found.sort(Comparator.comparing((String[] t) -> date(t)).reversed().thenComparing(t -> t[0]));
		List<String> out = new ArrayList<String>();
		for (String[] t : found)
			out.add(FeedServer.rec("result", "ref", t[0], "year", year(t), "input", date(t), "district", t[4], "address",
					address(find("buildings.tsv", t[4]), t, en), "prhgarden", t[9], "price", t[10], "floor", t[6], "block_no", t[7]));
		return answer(r, out, true);
	}

	static FeedServer.Response tranDetail(FeedServer.Request r, boolean en) throws Exception {
		List<String> out = new ArrayList<String>();
		String[] t = find("transactions.tsv", r.get("ref", ""));
		if (t != null && year(t).equals(r.get("yr"))) {
			String[] b = find("buildings.tsv", t[4]);
			double price = Double.parseDouble(t[10]) * 10000;
			out.add(FeedServer.rec("item", "ref", t[0], "input", date(t), "nature", en ? "Sale" : "買賣", "usage", word(t[5], en),
					"district", word(t[4], en), "building", b[2], "cbuilding", b[1], "street", b[4], "cstreet", b[3],
					"caddress", address(b, t, false), "eaddress", address(b, t, true), "gross", t[8], "prhgarden", t[9], "price", t[10],
					"unitpriceg", t[8].isEmpty() ? "" : String.valueOf(Math.round(price / Integer.parseInt(t[8]))),
					"unitpricesprh", String.valueOf(Math.round(price / Integer.parseInt(t[9]))), "facing", word(t[11], en)));
		}
		return answer(r, out, false);
	}

	// haunted.tsv ref,casedate,district,floor,cremark,eremark; no lang is sent, so Chinese

	static FeedServer.Response hauntedSearch(FeedServer.Request r) throws Exception {
		String district = r.get("district"), bldg = r.get("bldg", "").toLowerCase();
		List<String[]> found = rows("haunted.tsv");
		found.sort(Comparator.comparing((String[] h) -> h[1]).reversed());
		List<String> out = new ArrayList<String>();
		for (String[] h : found) {
			String[] b = find("buildings.tsv", h[2]);
			if ((district == null || district.equals(h[2])) && named(b).contains(bldg))
				out.add(FeedServer.rec("result", "ref", h[0], "casedate", h[1], "district", h[2], "address", b[3] + b[1], "floor", h[3], "remark", h[4]));
		}
		return answer(r, out, true);
	}

	static FeedServer.Response hauntedDetail(FeedServer.Request r) throws Exception {
		List<String> out = new ArrayList<String>();
		String[] h = find("haunted.tsv", r.get("ref", ""));
		if (h != null) {
			String[] b = find("buildings.tsv", h[2]);
			out.add(FeedServer.rec("item", "ref", h[0], "casedate", h[1], "district", word(h[2], false), "building", b[2], "cbuilding", b[1],
					"street", b[4], "cstreet", b[3], "caddress", b[3] + b[1] + h[3] + "樓", "eaddress", h[3] + "/F, " + b[2] + ", " + b[4],
					"remark", h[4].isEmpty() ? "" : h[4] + " / " + h[5]));
		}
		return answer(r, out, false);
	}

	// branches.tsv ref,cname,ename,caddress,eaddress,tel,fax,email: all of them, no paging

	static FeedServer.Response branches(FeedServer.Request r) throws Exception {
		List<String> out = new ArrayList<String>();
		for (String[] b : rows("branches.tsv"))
			out.add(FeedServer.rec("item", "ref", b[0], "cname", b[1], "ename", b[2], "caddress", b[3], "eaddress", b[4], "tel", b[5], "fax", b[6],
					"email", b[7], "photo", WEB + "images/branch/" + b[0] + ".jpg", "map", WEB + "images/map/" + b[0] + ".png"));
		return answer(r, out, false);
	}

	// school_districts.tsv dcode,cname,ename; schools.tsv sno,type,dcode,cname,ename,caddress,eaddress,tel,fax,email,
	// website,session,finance,gender,religion

	static FeedServer.Response schoolDistricts(FeedServer.Request r) throws Exception {
		List<String> out = new ArrayList<String>();
		for (String[] d : rows("school_districts.tsv")) out.add(FeedServer.rec("result", "dcode", d[0], "name", d[en(r) ? 2 : 1]));
		return answer(r, out, false);
	}

	static FeedServer.Response schoolSearch(FeedServer.Request r) throws Exception {
		List<String> out = new ArrayList<String>();
		for (String[] s : rows("schools.tsv"))
			if (s[1].equals(r.get("type")) && s[2].equals(r.get("dcode"))) out.add(FeedServer.rec("result", "sno", s[0], "name", s[en(r) ? 4 : 3]));
		return answer(r, out, true);
	}

	static FeedServer.Response schoolDetail(FeedServer.Request r) throws Exception {
		List<String> out = new ArrayList<String>();
		String[] s = find("schools.tsv", r.get("sno", ""));
		boolean en = en(r);
		if (s != null)
			out.add(FeedServer.rec("item", "sno", s[0], "type", word(s[1], en), "dcode", s[2], "schoolnet", s[1].equals("2") ? s[2] : "",
					"cname", s[3], "ename", s[4], "caddress", s[5], "eaddress", s[6], "tel", s[7], "fax", s[8], "email", s[9],
					"website", s[10], "schoolsession", word(s[11], en), "financetype", word(s[12], en), "schooltype", word(s[13], en),
					"religion", word(s[14], en)));
		return answer(r, out, false);
	}

	// videos.tsv sno,indate,ctitle,etitle,ccontent,econtent,videoid, newest first

	static FeedServer.Response videos(FeedServer.Request r) throws Exception {
		boolean en = en(r);
		List<String> out = new ArrayList<String>();
		for (String[] v : rows("videos.tsv"))
			out.add(FeedServer.rec("result", "sno", v[0], "indate", v[1], "title", v[en ? 3 : 2], "content", v[en ? 5 : 4],
					"pic", WEB + "images/youtube/" + v[6] + ".jpg", "link", "https://www.youtube.com/embed/" + v[6]));
		return answer(r, out, true);
	}

	// articles.tsv pid,author_code,writedate,ctitle,etitle: by author code, newest first

	static FeedServer.Response articles(FeedServer.Request r) throws Exception {
		List<String[]> found = rows("articles.tsv");
		found.sort(Comparator.comparing((String[] a) -> a[2]).reversed());
		List<String> out = new ArrayList<String>();
		for (String[] a : found)
			if (a[1].equals(r.get("author_code")))
				out.add(FeedServer.rec("result", "pid", a[0], "author_code", a[1], "writedate", a[2], "title", a[en(r) ? 4 : 3],
						"link", "https://www.agency-site.example/news.php?pid=" + a[0]));
		return answer(r, out, true);
	}
}
