// VelaGen's build server. POST /build {"path"} builds the quick-app folder at path with the
// aiot-toolkit in that folder's own node_modules, and answers once the build has ended: 200 when
// dist/ holds the .rpk, 500 with the error otherwise. Builds run one at a time.
const http = require('http');
const fs = require('fs');
const path = require('path');

let queue = Promise.resolve();

async function build(dir) {
  const compiler = path.join(dir, 'node_modules/aiot-toolkit/lib/commands/compile.js');
  process.chdir(dir);
  await require(compiler).compile('native', 'dev', false, { cwd: dir, signMode: 'BUILD' });
  const dist = path.join(dir, 'dist');
  const rpks = fs.existsSync(dist) ? fs.readdirSync(dist).filter((f) => f.endsWith('.rpk')) : [];
  if (rpks.length === 0) throw new Error('no .rpk in ' + dist);
  return rpks;
}

function answer(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

http.createServer((req, res) => {
  if (req.method !== 'POST' || req.url !== '/build') return answer(res, 404, { error: 'not found' });
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    queue = queue.then(async () => {
      try {
        const dir = JSON.parse(body).path;
        console.log('build ' + dir);
        answer(res, 200, { rpk: await build(dir) });
      } catch (e) {
        console.error('build failed: ' + (e && e.stack || e));
        answer(res, 500, { error: String(e && e.message || e) });
      }
    });
  });
}).listen(8000, 'localhost', () => console.log('VelaGen build server listening on localhost:8000'));
