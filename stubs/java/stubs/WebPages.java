package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.google.gson.JsonObject;

import stubs.api.ApiStandIn;

/**
 * Stand-in for the web pages the app opens in its web view (about us, FAQ, protocols, help pages...): any path
 * not served by another stand-in gets a plain HTML page naming that path, with the links back to the app that its
 * buttons carry (LINKS), and for the pages that do something, a form (the bank's depository pages, redeem pages,
 * the delivery address, the coupon code); a .pdf or .apk path is a file the pages link (FILES).
 */
public class WebPages implements HttpHandler {

    /**
     * The links back to the app of the pages: the page's path (or its start), the callback with any fixed
     * parameters, the label, and "sent" for a link shown once the page's form is sent. The page's own query (the asset
     * it was opened for) goes with each link.
     */
    private static final String[][] LINKS = {
            {"/page/insurance_declaration", "web_agree_protocol", "同意", ""},
            {"/page/protocol_", "web_agree_protocol", "同意", ""},
            {"/page/fund_redeem", "refresh_asset", "刷新资产", ""},
            {"/page/fund_redeem", "fund_redeem", "完成", "sent"},
            {"/page/fund_order_", "fund_related_asset", "查看资产", ""},
            {"/page/liquidating", "cancel_liquidate", "取消变现", ""},
            {"/page/payback", "set_payback_account", "修改回款账户", ""},
            {"/page/education_transfer", "education_transfer", "去调仓", ""},
            {"/page/pension_redeem", "assets&category=normal", "查看资产", "sent"},
            {"/page/cont_invest", "cont_invest", "查看续投资产", ""},
            {"/page/plan_card", "portfolio_change_card", "更换银行卡", ""},
            {"/page/balance_interest", "account_balance_detail", "余额明细", ""},
            {"/page/withdraw_card", "balance_account&bind_card=1", "设为提现卡", ""},
            {"/page/pension_trial", "pension_trial_version", "免费体验", ""},
            {"/page/invest_plan", "invest_plan", "查看我的计划", ""},
            {"/page/questionnaire", "questionnaire_close", "提交问卷", ""},
            {"/page/vip", "refresh_vip_info", "刷新会员信息", ""},
            {"/page/checkin", "cancel_reminder&id=checkin", "今日已签到，取消提醒", ""},
            {"/page/about", "open_rating", "给我们评分", ""},
            {"/page/faq", "feedback", "意见反馈", ""},
            {"/page/faq", "service_call&phone=4000000000", "联系客服", ""},
    };

    /**
     * The files the pages link: the page's path (or its start), the file's path (%s: the update stand-in's
     * newest version), the label.
     */
    private static final String[][] FILES = {
            {"/page/user_protocol", "/page/user_protocol.pdf", "下载PDF版"},
            {"/page/pension_trial", "/page/pension_plan.pdf", "计划说明书(PDF)"},
            {"/page/about", "/download/app-%s.apk", "下载最新版"},
    };

    /** A link back to the app as a page's button carries it: the callback (with its parameters) and the label. */
    static String link(String callback, String label) {
        return "<p><a href=\"" + StandIns.baseUrl() + "/back_to_app?callback=" + callback + "\">" + label + "</a></p>";
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery() == null ? "" : "&" + exchange.getRequestURI().getRawQuery();
        boolean sent = "POST".equalsIgnoreCase(exchange.getRequestMethod());
        boolean done = true;
        String form = "<form method=\"post\"><input type=\"submit\" value=\"确定\"></form>";
        StringBuilder body = new StringBuilder();
        // a sent form's fields (beside the page's query), and the user's session (the web view's cookie)
        Map<String, String> fields = StandIns.params(exchange);
        for (String pair : sent ? new String(StandIns.body(exchange), StandardCharsets.UTF_8).split("&") : new String[0]) {
            fields.put(URLDecoder.decode(pair.substring(0, Math.max(0, pair.indexOf('='))), "UTF-8"),
                    URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        String session = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replaceAll("(^|.*; )SESS=([^;]*).*|.*", "$2");
        if (path.endsWith(".pdf") || path.endsWith(".apk")) {
            // a file a page links (FILES): a one-page PDF naming its path, or the app's package as a download
            boolean apk = path.endsWith(".apk");
            if (apk) {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + path.substring(path.lastIndexOf('/') + 1) + "\"");
            }
            StandIns.send(exchange, 200, apk ? "application/vnd.android.package-archive" : "application/pdf",
                    apk ? "PK\u0005\u0006" + "\0".repeat(18) : pdf(path));
            return;
        } else if (path.startsWith("/depository/")) {
            // the bank's depository pages (ApiStandIn.depositoryPage): sending the page's form does what the page is
            // for, then the page links back; the password pages link to the trade password's reset too
            boolean password = !path.matches("/depository/(open|cgb_bind_card|cgb_update_mobile)");
            done = !sent || ApiStandIn.depositoryPageSent(path, StandIns.params(exchange).get("token"));
            body.append(!sent ? form + (password ? link("reset_trade_password", "忘记密码") : "")
                    : !done ? "<p>Unknown page</p>" : path.equals("/depository/open") ? link("trusteeship_account_query", "完成")
                    : password ? link("trusteeship_pwd_verify", "完成") : "<p>OK</p>");
        } else if (path.equals("/page/address")) {
            // the delivery address: kept for the user of the session, and handed back to the buy
            JsonObject address = sent ? ApiStandIn.addressPageSent(session, fields) : null;
            done = !sent || address != null;
            StringBuilder back = new StringBuilder("address&deliver_address_id=" + (address == null ? "" : address.get("deliver_address_id"))
                    + "&address_url=" + URLEncoder.encode(StandIns.baseUrl() + path, "UTF-8"));
            for (String field : new String[] {"name", "phone", "address", "email"}) {
                back.append(field.equals("phone") ? "&mobile_phone=" : "&" + field + "=").append(address == null ? ""
                        : URLEncoder.encode(address.get(field).getAsString(), "UTF-8"));
            }
            body.append(address != null ? link(back.toString(), "完成") : "<form method=\"post\"><input name=\"name\">"
                    + "<input name=\"phone\"><input name=\"address\"><input name=\"email\"><input type=\"submit\" value=\"保存\"></form>");
        } else if (path.equals("/page/risk_test")) {
            // the risk test: its answers rate the user of the session again, then the page links on
            done = !sent || ApiStandIn.riskTestSent(session, fields.get("answers"));
            body.append(!sent ? "<form method=\"post\"><input name=\"answers\"><input type=\"submit\" value=\"提交\"></form>"
                    : done ? backToAppLinks(exchange, session) : "");
        } else if (path.equals("/page/coupon_code")) {
            // the coupon code: exchanged by the user of the session for its coupon, then the products it is used on; a
            // refused code shows the form again with why
            JsonObject coupon = sent ? ApiStandIn.couponCodeSent(session, fields.get("code")) : null;
            done = !sent || coupon.has("coupon_id");
            String refused = done ? "" : coupon.get("return_message").getAsString();
            body.append(sent && done ? link("discount_productlist&discount=" + coupon.get("coupon_id"), "查看可用产品")
                    : (refused.isEmpty() ? "" : "<p>" + refused + "</p>")
                    + "<form method=\"post\"><input name=\"code\"><input type=\"submit\" value=\"兑换\"></form>" + backToAppLinks(exchange, session));
        } else {
            // a page with a link shown once its form is sent is a redeem page: its form redeems the asset it names
            boolean redeem = false;
            for (String[] page : LINKS) {
                redeem |= path.startsWith(page[0]) && page[3].equals("sent");
            }
            // the fund's redeem page takes the amount (yuan) from its form, refused with its message when empty or above the holding
            boolean fund = path.startsWith("/page/fund_redeem");
            done = !sent || !redeem || ApiStandIn.redeemPageSent(Long.parseLong(StandIns.params(exchange).getOrDefault("asset_id", "0")),
                    fund ? fields.getOrDefault("amount", "") : null);
            for (String[] page : LINKS) {
                if (done && path.startsWith(page[0]) && page[3].equals(sent ? "sent" : "")) {
                    body.append(link(page[1] + query, page[2]));
                }
            }
            body.append(fund && !done ? "<p>请输入不超过持有金额的赎回金额</p>" : "").append(!redeem || sent && (done || !fund) ? ""
                    : fund ? "<form method=\"post\"><input name=\"amount\"><input type=\"submit\" value=\"确定\"></form>" : form);
            // a crowdfunding asset's project page: its refund link while the asset is held
            String drawback = path.startsWith("/page/crowd_fund_") ? ApiStandIn.drawbackLink(path.substring("/page/crowd_fund_".length())) : null;
            body.append(drawback == null ? "" : "<p><a href=\"" + drawback.replace("&", "&amp;") + "\">申请退款</a></p>");
            for (String[] file : FILES) {
                body.append(path.startsWith(file[0]) ? "<p><a href=\"" + StandIns.baseUrl()
                        + String.format(file[1], System.getProperty("stubs.newest.version", "5.8.2")) + "\">" + file[2] + "</a></p>" : "");
            }
            body.append(backToAppLinks(exchange, session));
        }
        path = path.replace("&", "&amp;").replace("<", "&lt;");
        StandIns.send(exchange, done ? 200 : 404, "text/html",
                "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + path + "</title></head>"
                        + "<body><h1>" + path + "</h1><p>Stand-in page.</p>" + body + "</body></html>");
    }

    /** The page's links back to the app (ApiStandIn.pageLinks), as its buttons carry them. */
    private static String backToAppLinks(HttpExchange exchange, String session) {
        StringBuilder html = new StringBuilder();
        for (String[] link : ApiStandIn.pageLinks(exchange.getRequestURI().getPath(), StandIns.params(exchange), session)) {
            html.append(link(link[1], link[0]));
        }
        return html.toString();
    }

    /** A one-page PDF showing the text (ASCII), with its objects' offsets counted. */
    private static String pdf(String text) {
        String stream = "BT /F1 18 Tf 72 760 Td (" + text + ") Tj ET";
        String[] objects = {"<</Type/Catalog/Pages 2 0 R>>", "<</Type/Pages/Kids[3 0 R]/Count 1>>",
                "<</Type/Page/Parent 2 0 R/MediaBox[0 0 595 842]/Resources<</Font<</F1 5 0 R>>>>/Contents 4 0 R>>",
                "<</Length " + stream.length() + ">>stream\n" + stream + "\nendstream", "<</Type/Font/Subtype/Type1/BaseFont/Helvetica>>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n"), xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        return pdf + xref.toString() + "trailer\n<</Size 6/Root 1 0 R>>\nstartxref\n" + pdf.length() + "\n%%EOF\n";
    }
}
