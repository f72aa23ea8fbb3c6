#!/usr/bin/env python3
"""Stand-in for the vendor's licence server and card checkout page (the real ones are not here).

  python3 stubs/vendor_server.py [port]      (default 8741; R.string.voucher_verify_url and
                                              R.string.pay_with_card_url point at it)

/voucher_verify.php answers "1" to every key: the licence server refuses every activation and
every re-check. /pay_with_card answers with a page that reports a failed payment through the
"#//result?error=payment" fragment that PayWithCardWebActivity reads (host "result"); no payment is ever taken.
"""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

PAGE = b"""<!DOCTYPE html><html><body><p>Card payment is not available.</p>
<script>location.hash = "//result?error=payment";</script></body></html>"""


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/voucher_verify.php":
            self.reply(b"1", "text/plain")
        elif path == "/pay_with_card":
            self.reply(PAGE, "text/html")
        else:
            self.send_error(404)

    def reply(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8741
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
