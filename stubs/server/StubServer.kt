// Stand-in for the app's own server (every path of vip.xipan.network.ApiService: accounts and tokens, SMS codes,
// catalogue, orders, comments, withdrawals, image store) and for WeChat's two sns sign-in endpoints.
// Works in memory; the catalogue and seed users come from data.json, placeholder images from img/, beside this file.
// The SMS gateway's stand-in prints "SMS to <mobile>: <code>". JDK HttpServer + Gson only.
package stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import javax.imageio.ImageIO
import kotlin.random.Random

class User {
    var id = 0; var mobile = ""; var nickname = ""
    var bankName = ""; var bankAccount = ""; var openingBankName = ""; var openingBank = ""
    var accumulatedIncome = 0.0; var anticipatedWithdrawal = 0.0; var mayWithdrawal = 0.0
    var todayDrawingsNum = 0; var vip = 1; var exp = 0; var needExp = 100
    var oidBool = false; var headPortraitUrl: String? = null; var parentId: String? = null; var createTime = ""
    @Transient var password = ""
    @Transient var oid = ""
}

class Order {
    var id = 0; var userId = 0; var orderType = 0; var merchandiseType = 0; var orderNumber = ""
    var merchandiseTitle = ""; var price = 0; var counts = 0; var reserveName = ""; var mobile = ""
    var admissionTime = ""; var anticipatedAdmissionTime = ""; var leaveTime = ""; var describes = ""
    var orderStatus = 1 // 1 pending, 2 completed, 3 cancelled, 4 expired (OrderBean)
    var createTime = ""; var updateTime = ""; var img = ""
}

class Comment {
    var id = 0; var userId = 0; var mobile = ""; var nickname = ""; var headPortraitUrl = ""; var createTime = ""
    var content = ""; var imgUrls = ""; var commentType = 0; var score = 0.0
}

class Withdrawal {
    var id = 0; var userId = 0; var openingBank = ""; var openingBankName = ""; var bankName = ""; var bankAccount = ""
    var withdrawal = 0.0; var remarks = ""; var createTime = ""; var userMobile = ""
    var withdrawStatus = 1 // 1 pending, 2 paid, other failed (ExtractListBean)
}

class OrderReq {
    var userId = 0; var merchandiseType = 0; var merchandiseTitle: String? = null; var describes: String? = null
    var counts = 0; var reserveName: String? = null; var mobile: String? = null; var anticipatedAdmissionTime: String? = null
    var admissionTime: String? = null; var leaveTime: String? = null; var orderType = 0; var price = 0; var img: String? = null
}

private class Fail(val code: Int) : Exception()
private class Raw(val type: String, val bytes: ByteArray)
private class Part(val name: String, val fileName: String?, val data: ByteArray)
private class Req(val path: String, val params: Map<String, String>, val parts: List<Part>, val body: String, val token: String?, val host: String) {
    fun str(k: String) = params[k]?.trim() ?: ""
    fun int(k: String) = str(k).toIntOrNull() ?: throw Fail(1001)
}
private class Session(val userId: Int, var expiresAt: Long)

class StubServer(port: Int = 0, val dir: File = defaultDir()) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    /** The catalogue as loaded from data.json (venues, rooms, ktv, lavipeditum, teahouse, shop, ...); "occupy" counts change. */
    val data: JsonObject = gson.fromJson(File(dir, "data.json").readText(), JsonObject::class.java)
    val users = ArrayList<User>()
    val orders = ArrayList<Order>()
    val comments = ArrayList<Comment>()
    val withdrawals = ArrayList<Withdrawal>()
    /** Stored files by the name showByte serves them under (avatars, comment photos, posters). */
    val uploads = LinkedHashMap<String, ByteArray>()
    var smsCodeTtlMillis = 5 * 60 * 1000L
    var tokenTtlMillis = 2 * 3600 * 1000L
    var refreshTtlMillis = 30 * 24 * 3600 * 1000L
    private val sms = HashMap<String, Pair<String, Long>>()
    private val sessions = HashMap<String, Session>()
    private val refreshTokens = HashMap<String, Session>()
    private val wxTokens = HashMap<String, String>()
    private var seq = 0

    init {
        for (e in data.getAsJsonArray("users")) {
            val o = e.asJsonObject
            val u = addUser(o["mobile"].asString, o["password"].asString, o["nickname"]?.asString ?: "", o["parentId"]?.asString)
            val seeded = gson.fromJson(o, User::class.java)
            u.vip = seeded.vip; u.exp = seeded.exp; u.needExp = seeded.needExp; u.headPortraitUrl = seeded.headPortraitUrl
            u.accumulatedIncome = seeded.accumulatedIncome; u.mayWithdrawal = seeded.mayWithdrawal
            u.oid = o["oid"]?.asString ?: ""
        }
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
    }

    fun start() = server.start()
    fun stop() = server.stop(0)

    @Synchronized fun lastSmsCode(mobile: String): String? = sms[mobile]?.first
    @Synchronized fun expireTokens() = sessions.values.forEach { it.expiresAt = 0 }
    @Synchronized fun user(mobile: String): User? = users.find { it.mobile == mobile }
    /** Adds an account directly; change balances, bank card etc. on the returned object. */
    @Synchronized fun addUser(mobile: String, password: String, nickname: String = "", parentId: String? = null): User =
        User().also { it.id = ++seq; it.mobile = mobile; it.password = password; it.nickname = nickname; it.parentId = parentId; it.createTime = now(); users += it }
    /** Marks a pending order completed (the venue's own check-out) and frees what it held. */
    @Synchronized fun completeOrder(id: Int) = orders.find { it.id == id && it.orderStatus == 1 }?.let { it.orderStatus = 2; it.updateTime = now(); release(it) }

    private fun handle(ex: HttpExchange) {
        var status = 200
        val out: Any? = try {
            val r = parse(ex)
            expireOrders()
            route(r)
        } catch (f: Fail) { if (f.code == 404) status = 404; err(f.code) } catch (e: Exception) { e.printStackTrace(); err(1001) }
        val raw = out as? Raw ?: Raw("application/json; charset=utf-8", gson.toJson(out).toByteArray())
        println("stub: ${ex.requestMethod} ${ex.requestURI.path} -> ${(out as? Map<*, *>)?.get("code") ?: raw.type}")
        ex.responseHeaders.add("Content-Type", raw.type)
        ex.sendResponseHeaders(status, if (raw.bytes.isEmpty()) -1 else raw.bytes.size.toLong())
        ex.responseBody.use { it.write(raw.bytes) }
    }

    private fun route(r: Req): Any? = when (r.path) {
        "user/app/check" -> (if (user(mobile(r)) != null) 1 else 0).let { mapOf("code" to it, "data" to it, "total" to 0) }
        "user/app/sendSmsCode" -> {
            val m = mobile(r); val code = "%06d".format(Random.nextInt(1000000))
            sms[m] = code to System.currentTimeMillis() + smsCodeTtlMillis
            println("SMS to $m: $code"); ok()
        }
        "user/app/register" -> {
            val m = mobile(r); need(r.str("password").isNotEmpty(), 1001); need(user(m) == null, 1002)
            checkSms(m, r.str("code")); val parent = referrer(r)
            sms.remove(m); addUser(m, r.str("password"), parentId = parent); ok()
        }
        "user/app/login" -> { val u = user(mobile(r)) ?: throw Fail(4); need(u.password == r.str("password"), 5); login(u) }
        "user/app/loginSms" -> { val u = user(mobile(r)) ?: throw Fail(4); checkSms(u.mobile, r.str("code")); sms.remove(u.mobile); login(u) }
        "user/app/updatePass" -> {
            val u = user(mobile(r)) ?: throw Fail(4); need(r.str("password").isNotEmpty(), 1001)
            checkSms(u.mobile, r.str("code")); sms.remove(u.mobile); u.password = r.str("password"); ok()
        }
        "user/app/registerInfo" -> {
            val m = mobile(r); val u = user(m)
            ok(mapOf("id" to (u?.id ?: -1), "mobile" to m, "nickname" to (u?.nickname ?: ""), "oidBool" to (u != null && u.oid.isNotEmpty())))
        }
        "user/app/getInfo" -> ok(fresh(own(r, "id")))
        "user/app/updateInfo" -> { val u = own(r, "id"); need(r.str("nickname").isNotEmpty(), 1001); u.nickname = r.str("nickname"); ok() }
        "user/app/refreshToken" -> {
            val s = refreshTokens[r.str("refreshToken")] ?: throw Fail(407)
            need(s.expiresAt > System.currentTimeMillis(), 407); login(users.find { it.id == s.userId } ?: throw Fail(407))
        }
        "user/app/loginWeChat" -> { val oid = r.str("oid"); need(oid.isNotEmpty(), 1001); login(users.find { it.oid == oid } ?: throw Fail(4)) }
        "user/app/mobileBind" -> {
            val m = mobile(r); val oid = r.str("oid"); need(oid.isNotEmpty(), 1001)
            var u = user(m); val owner = users.find { it.oid == oid }
            need((owner == null || owner === u) && (u == null || u.oid.isEmpty() || u.oid == oid), 1002)
            if (u == null) need(r.str("password").isNotEmpty(), 1001)
            checkSms(m, r.str("code"))
            if (u == null) u = addUser(m, r.str("password"), parentId = referrer(r))
            sms.remove(m); u.oid = oid
            if (r.str("headImgUrl").isNotEmpty()) u.headPortraitUrl = r.str("headImgUrl")
            if (r.str("nickName").isNotEmpty()) u.nickname = r.str("nickName")
            login(u)
        }
        "img/headPhotoUpload" -> {
            val u = own(r, "id"); val f = r.parts.find { it.name == "file" && it.data.isNotEmpty() } ?: throw Fail(1001)
            u.headPortraitUrl = store("head${u.id}", f); ok(u.headPortraitUrl)
        }
        "user/app/bank" -> {
            val u = own(r, "id"); val v = listOf("bankName", "bankAccount", "openingBankName", "openingBank").map { r.str(it) }
            need(v.all { it.isNotEmpty() }, 1001)
            u.bankName = v[0]; u.bankAccount = v[1]; u.openingBankName = v[2]; u.openingBank = v[3]; ok()
        }
        "user/app/drawings" -> {
            val u = fresh(own(r, "userId")); need(r.str("userMobile") == u.mobile, 1003)
            val w = Math.round((r.str("withdrawal").toDoubleOrNull() ?: throw Fail(1001)) * 100) / 100.0
            need(w > 0 && u.bankAccount.isNotEmpty(), 1001)
            need(u.todayDrawingsNum > 0, 6); need(w <= u.mayWithdrawal, 7); need(w >= withdrawRules["min"].asDouble, 8)
            withdrawals += Withdrawal().also {
                it.id = ++seq; it.userId = u.id; it.userMobile = u.mobile; it.withdrawal = w; it.createTime = now()
                it.bankName = u.bankName; it.bankAccount = u.bankAccount; it.openingBankName = u.openingBankName; it.openingBank = u.openingBank
            }
            u.mayWithdrawal = Math.round((u.mayWithdrawal - w) * 100) / 100.0; u.anticipatedWithdrawal += w; ok()
        }
        "user/app/drawingsDescribe" -> ok(withdrawRules["rules"])
        "withdrawDetail/app/list" -> { val u = own(r, "userId"); page(r, withdrawals.filter { it.userId == u.id }.reversed()) }
        "user/app/client" -> { val u = own(r, "mobile"); page(r, users.filter { it.parentId == u.mobile }.reversed().map(::publicView)) }
        "user/app/popularize" -> ok(mapOf("img" to poster(own(r, "mobile"))))
        "with/app/info" -> ok(data["extract"])
        "home/app/main" -> {
            val id = r.int("id"); val v = data.getAsJsonArray("venues").map { it.asJsonObject }.find { it["id"].asInt == id } ?: throw Fail(1001)
            val items = module(id)
            ok(v.deepCopy().also { it.addProperty("total", items.sumOf { i -> i["total"].asInt }); it.addProperty("occupy", items.sumOf { i -> i["occupy"].asInt }) })
        }
        "advertising/app/list" -> ok(data["ads"])
        "home/app/hot" -> ok(data.getAsJsonArray("hot").mapNotNull { ref ->
            val type = ref.asJsonArray[0].asInt; val id = ref.asJsonArray[1].asInt
            module(type).find { it["id"].asInt == id }?.let {
                mapOf("id" to id, "type" to type, "title" to it["title"].asString, "describes" to it["describes"].asString,
                    "imgUrl" to it.getAsJsonArray("picList")?.firstOrNull()?.asString, "price" to it["price"].asDouble, "discountPrice" to it["discountPrice"].asDouble)
            }
        })
        "shop/app/list" -> page(r, data.getAsJsonArray("shop").toList())
        "hotelRoom/app/list" -> ok(data["rooms"])
        "ktv/app/list" -> ok(data["ktv"])
        "lavipeditum/app/list" -> ok(data["lavipeditum"])
        "teahouse/app/list" -> ok(data["teahouse"])
        "home/app/credPic" -> ok(data.getAsJsonObject("certs")[r.int("id").toString()] ?: JsonArray())
        "packConfig/app/versions" -> ok(data.getAsJsonObject("versions")[r.str("packType")] ?: throw Fail(1001))
        "img/downloadNewestPack" -> Raw("application/vnd.android.package-archive",
            "stub package ${data.getAsJsonObject("versions")["1"].asJsonObject["packVersions"].asString}\n".toByteArray())
        "img/showByte" -> {
            val n = r.str("fileName"); val f = File(dir, "img/$n")
            val bytes = uploads[n] ?: if (n.matches(Regex("[\\w.-]+")) && f.isFile) f.readBytes() else throw Fail(404)
            Raw(if (n.endsWith(".png", true)) "image/png" else if (n.matches(Regex(".*\\.jpe?g", RegexOption.IGNORE_CASE))) "image/jpeg" else "application/octet-stream", bytes)
        }
        "orders/app/add" -> {
            val u = auth(r); val q = gson.fromJson(r.body, OrderReq::class.java) ?: throw Fail(1001)
            need(q.userId == u.id, 1003)
            val item = module(q.orderType).find { it["id"].asInt == q.merchandiseType } ?: throw Fail(1001)
            need(q.counts >= 1 && !q.reserveName.isNullOrBlank() && !q.mobile.isNullOrBlank() && !q.admissionTime.isNullOrBlank(), 1001)
            need(item["occupy"].asInt + q.counts <= item["total"].asInt, 1001)
            item.addProperty("occupy", item["occupy"].asInt + q.counts)
            val d = item["discountPrice"].asDouble; val t = now()
            val o = Order().apply {
                id = ++seq; userId = u.id; orderType = q.orderType; merchandiseType = q.merchandiseType
                orderNumber = t.filter { it.isDigit() } + "%04d".format(id)
                merchandiseTitle = q.merchandiseTitle.takeUnless { it.isNullOrBlank() } ?: item["title"].asString
                price = (if (d > 0) d.toInt() else item["price"].asDouble.toInt()) * q.counts; counts = q.counts
                reserveName = q.reserveName!!; mobile = q.mobile!!; admissionTime = q.admissionTime!!
                anticipatedAdmissionTime = q.anticipatedAdmissionTime ?: ""; leaveTime = q.leaveTime ?: ""; describes = q.describes ?: ""
                img = q.img.takeUnless { it.isNullOrBlank() } ?: item.getAsJsonArray("picList")?.firstOrNull()?.asString ?: ""
                createTime = t; updateTime = t
            }
            orders += o; ok(o)
        }
        "orders/app/list" -> {
            val u = own(r, "userId"); val s = r.int("orderStatus")
            page(r, orders.filter { it.userId == u.id && if (s == -2) it.orderStatus in 2..4 else it.orderStatus == s }.reversed())
        }
        "orders/app/cancel" -> {
            val u = auth(r); val o = orders.find { it.id == r.int("id") } ?: throw Fail(1001)
            need(o.userId == u.id, 1003); need(o.orderStatus == 1, 1001)
            o.orderStatus = 3; o.updateTime = now(); release(o); ok()
        }
        "comments/app/list" -> {
            val type = r.int("commentType")
            page(r, comments.filter { it.commentType == type }.reversed().onEach { c ->
                users.find { it.id == c.userId }?.let { c.mobile = it.mobile; c.nickname = it.nickname.ifEmpty { it.mobile }; c.headPortraitUrl = it.headPortraitUrl ?: "" }
            })
        }
        "comments/app/add" -> {
            val u = own(r, "userId"); val type = r.int("commentType")
            need(type in 1..4 && r.str("content").isNotEmpty(), 1001)
            val files = r.parts.filter { it.name == "files" && it.data.isNotEmpty() }.map { store("comment", it) }
            comments += Comment().also {
                it.id = ++seq; it.userId = u.id; it.commentType = type; it.content = r.str("content"); it.imgUrls = files.joinToString(",")
                it.score = r.str("score").toDoubleOrNull() ?: 0.0; it.createTime = now()
            }
            ok()
        }
        // WeChat's own servers (stand-in): the openid is "oid-" + the authorization code.
        "sns/oauth2/access_token" -> {
            val code = r.str("code")
            if (code.isEmpty() || r.str("grant_type") != "authorization_code") mapOf("errcode" to 40029, "errmsg" to "invalid code")
            else {
                val at = "wxat-" + UUID.randomUUID(); wxTokens[at] = "oid-$code"
                // The refresh_token given out here cannot be used. A request to
                // sns/oauth2/refresh_token falls to the 404 branch, whereas WeChat exchanges it
                // for a new access token.
                mapOf("access_token" to at, "expires_in" to 7200, "refresh_token" to "wxrt-" + UUID.randomUUID(), "openid" to "oid-$code",
                    "scope" to "snsapi_userinfo", "unionid" to "union-$code")
            }
        }
        "sns/userinfo" -> {
            val oid = r.str("openid")
            // WeChat's profile describes the signed-in user. Here only the nickname and unionid
            // vary, both built from the openid, while sex, place and language are fixed and
            // headimgurl points back at this server's img/showByte.
            if (wxTokens[r.str("access_token")] != oid) mapOf("errcode" to 40001, "errmsg" to "invalid credential")
            else mapOf("openid" to oid, "nickname" to "微信用户" + oid.removePrefix("oid-"), "sex" to 1, "province" to "Zhejiang", "city" to "Hangzhou",
                "country" to "CN", "headimgurl" to "http://${r.host}/img/showByte?fileName=avatar.png", "privilege" to emptyList<String>(),
                "unionid" to "union-" + oid.removePrefix("oid-"), "language" to "zh_CN")
        }
        else -> throw Fail(404)
    }

    private fun ok(d: Any? = null, total: Int = 0) = mapOf("code" to 0, "data" to d, "total" to total)
    private fun err(code: Int) = mapOf("code" to code, "total" to 0)
    private fun need(c: Boolean, code: Int) { if (!c) throw Fail(code) }
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())
    private fun mobile(r: Req) = r.str("mobile").also { need(it.matches(Regex("1\\d{10}")), 1001) }
    private fun referrer(r: Req) = r.str("parentId").ifEmpty { null }?.also { need(user(it) != null, 9) }
    private val withdrawRules get() = data.getAsJsonObject("withdraw")
    private fun module(type: Int): List<JsonObject> = when (type) {
        1 -> data["rooms"]; 2 -> data["lavipeditum"]; 3 -> data.getAsJsonObject("teahouse")["teahouse"]; 4 -> data["ktv"]; else -> JsonArray()
    }.asJsonArray.map { it.asJsonObject }

    private fun checkSms(m: String, code: String) {
        val s = sms[m] ?: throw Fail(2)
        need(System.currentTimeMillis() <= s.second, 3); need(s.first == code, 2)
    }

    private fun login(u: User): Map<String, Any?> {
        val t = "tk-" + UUID.randomUUID(); val rt = "rt-" + UUID.randomUUID(); val now = System.currentTimeMillis()
        sessions[t] = Session(u.id, now + tokenTtlMillis); refreshTokens[rt] = Session(u.id, now + refreshTtlMillis)
        return ok(fresh(u)) + mapOf("token" to t, "refreshToken" to rt)
    }

    /** The caller's account from the `token` header: missing or unknown -> 407, expired -> 402. */
    private fun auth(r: Req): User {
        val s = sessions[r.token ?: ""] ?: throw Fail(407)
        need(s.expiresAt > System.currentTimeMillis(), 402)
        return users.find { it.id == s.userId } ?: throw Fail(407)
    }

    /** auth() plus: the request's [key] parameter (a user id or mobile) must name the caller, else 1003. */
    private fun own(r: Req, key: String) = auth(r).also { need(r.str(key) == (if (key == "mobile") it.mobile else it.id.toString()), 1003) }

    private fun fresh(u: User): User {
        val today = now().take(10)
        u.todayDrawingsNum = maxOf(0, withdrawRules["timesPerDay"].asInt - withdrawals.count { it.userId == u.id && it.createTime.startsWith(today) })
        u.oidBool = u.oid.isNotEmpty(); return u
    }

    private fun publicView(u: User) = mapOf("id" to u.id, "mobile" to u.mobile, "nickname" to u.nickname, "headPortraitUrl" to u.headPortraitUrl,
        "accumulatedIncome" to u.accumulatedIncome, "vip" to u.vip, "parentId" to u.parentId, "createTime" to u.createTime)

    private fun page(r: Req, all: List<Any>): Map<String, Any?> {
        val p = maxOf(1, r.str("currentPage").toIntOrNull() ?: 1); val size = r.str("pageSize").toIntOrNull()?.takeIf { it > 0 } ?: 10
        return ok(all.drop((p - 1) * size).take(size), all.size)
    }

    private fun store(prefix: String, f: Part): String {
        val ext = f.fileName?.substringAfterLast('.', "")?.filter { it.isLetterOrDigit() }?.take(5)?.lowercase() ?: ""
        return "${prefix}_${++seq}${if (ext.isEmpty()) "" else ".$ext"}".also { uploads[it] = f.data }
    }

    /** The user's promotion poster: a small PNG whose pattern is drawn from the referral number (the mobile). */
    private fun poster(u: User): String = "poster_${u.id}.png".also { name ->
        if (name !in uploads) {
            val img = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB); val h = u.mobile.hashCode()
            for (x in 0 until 16) for (y in 0 until 16) img.setRGB(x, y, if ((h shr ((x / 2 * 8 + y / 2) % 31)) and 1 == 1) 0 else 0xFFFFFF)
            uploads[name] = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        }
    }

    private fun release(o: Order) = module(o.orderType).find { it["id"].asInt == o.merchandiseType }
        ?.let { it.addProperty("occupy", maxOf(0, it["occupy"].asInt - o.counts)) }

    /** Pending orders whose day (leave day for rooms, else the admission day) has passed become expired. */
    private fun expireOrders() {
        val fmt = SimpleDateFormat("yyyy-MM-dd"); val now = System.currentTimeMillis()
        for (o in orders) if (o.orderStatus == 1) {
            val end = try { fmt.parse(o.leaveTime.ifEmpty { o.admissionTime }).time + 24 * 3600 * 1000L } catch (e: Exception) { continue }
            if (end < now) { o.orderStatus = 4; o.updateTime = now(); release(o) }
        }
    }

    private fun parse(ex: HttpExchange): Req {
        val params = HashMap<String, String>(); val parts = ArrayList<Part>()
        fun form(s: String?) = s?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            params[URLDecoder.decode(it.substringBefore('='), "UTF-8")] = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
        }
        form(ex.requestURI.rawQuery)
        val body = ex.requestBody.readBytes(); val type = ex.requestHeaders.getFirst("Content-Type") ?: ""
        when {
            type.startsWith("application/x-www-form-urlencoded") -> form(String(body, Charsets.UTF_8))
            type.startsWith("multipart/form-data") -> multipart(body, type.substringAfter("boundary=").substringBefore(';').trim('"', ' ')).forEach {
                if (it.fileName == null) params[it.name] = String(it.data, Charsets.UTF_8) else parts += it
            }
        }
        return Req(ex.requestURI.path.trim('/'), params, parts, String(body, Charsets.UTF_8), ex.requestHeaders.getFirst("token"),
            ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port")
    }

    private fun multipart(body: ByteArray, boundary: String): List<Part> {
        val parts = ArrayList<Part>(); val delim = "\r\n--$boundary".toByteArray()
        val b = "\r\n".toByteArray() + body // so the first delimiter also starts with CRLF
        var pos = find(b, delim, 0)
        while (pos >= 0) {
            val start = pos + delim.size
            if (start + 1 < b.size && b[start] == '-'.code.toByte() && b[start + 1] == '-'.code.toByte()) break
            val headEnd = find(b, "\r\n\r\n".toByteArray(), start); if (headEnd < 0) break
            val next = find(b, delim, headEnd + 4); if (next < 0) break
            val disp = String(b, start, headEnd - start, Charsets.UTF_8).lines().find { it.startsWith("content-disposition", true) } ?: ""
            parts += Part(Regex("\\bname=\"([^\"]*)\"").find(disp)?.groupValues?.get(1) ?: "",
                Regex("filename=\"([^\"]*)\"").find(disp)?.groupValues?.get(1), b.copyOfRange(headEnd + 4, next))
            pos = next
        }
        return parts
    }

    private fun find(b: ByteArray, p: ByteArray, from: Int): Int {
        outer@ for (i in from..b.size - p.size) { for (j in p.indices) if (b[i + j] != p[j]) continue@outer; return i }
        return -1
    }

    companion object {
        /** -Dstubserver.dir, else stubs/server under the working directory, else the working directory. */
        fun defaultDir() = File(System.getProperty("stubserver.dir") ?: listOf("stubs/server", ".").first { File(it, "data.json").isFile })
    }
}

fun main(args: Array<String>) {
    val s = StubServer(args.getOrNull(0)?.toIntOrNull() ?: 8080)
    s.start()
    println(s.baseUrl)
}
