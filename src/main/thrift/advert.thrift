namespace java com.dorranix.util

struct Result {
  1: i32 status,
  2: string message
}

service AdvertUtil {
  Result adDetail(1: string adid),
  Result taskList(1: string userid, 2: i16 page),
  Result adList(1: string keyid, 2: i16 page),
  Result taskDone(1: string userid, 2: string adid),
  Result taskDoneList(1: string userid),
  Result setAdPkgName(1: string adid, 2: string pkgname),
  Result getLastModify()
}

service ComApi {
  Result getInfo(1: string request)
}
