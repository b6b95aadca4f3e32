// Stand-in for the app's real server.mjs and web UI, which the APK carries under assets/code and
// which are not part of this code. It listens on a free loopback port, writes that port to .port
// in its working directory, answers / and serves at /m/ a plain page with the hooks the app calls.
import http from 'node:http';
import { writeFileSync } from 'node:fs';

const page = `<!doctype html>
<html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">
<title>LIZI</title></head>
<body style="background:#08080c;color:#dce2f0;font-family:sans-serif">
<h1>LIZI</h1><pre id="log"></pre>
<script>
function show(line) { document.getElementById('log').textContent += line + '\\n'; }
window.__liziMediaCommand = function (cmd) { show('media: ' + cmd); };
window.__liziScanAudio = function (json) {
  var r = JSON.parse(json);
  show('scan: ' + r.status + (r.items ? ' ' + r.items.length + ' items' : ''));
};
window.__liziPhoneBack = function () { return false; };
</script></body></html>
`;

const server = http.createServer((req, res) => {
  const path = new URL(req.url, 'http://127.0.0.1').pathname;
  if (path === '/') {
    res.writeHead(200, { 'content-type': 'text/plain; charset=utf-8' });
    res.end('LIZI\n');
  } else if (path === '/m/') {
    res.writeHead(200, { 'content-type': 'text/html; charset=utf-8' });
    res.end(page);
  } else {
    res.writeHead(404);
    res.end();
  }
});

server.listen(0, '127.0.0.1', () => {
  const { port } = server.address();
  writeFileSync('.port', port + '\n');
  console.log('LIZI stand-in server listening on 127.0.0.1:' + port);
});
