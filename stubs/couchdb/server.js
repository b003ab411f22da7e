// CouchDB stand-in for the CouchDB mediator tests: express-pouchdb (CouchDB's HTTP API over
// PouchDB) with PouchDB's in-memory adapter, served on 127.0.0.1:5984,
// jcouchdb's default. start.sh starts it. Data lives only as long as the process.
const express = require('express');
const PouchDB = require('pouchdb-core')
  .plugin(require('pouchdb-adapter-memory'))
  .plugin(require('pouchdb-mapreduce'))
  .defaults({ adapter: 'memory' });

const app = express();
app.use((req, res, next) => {
  console.log(req.method, req.url);
  // jcouchdb names the charset as Content-Encoding; CouchDB ignores it, body-parser refuses it.
  if (/^utf-8$/i.test(req.headers['content-encoding'] || '')) delete req.headers['content-encoding'];
  // jcouchdb posts new documents to "/db/", which express-pouchdb takes for a form upload.
  if (req.method === 'POST') req.url = req.url.replace(/^(\/[^/?]+)\/(?=\?|$)/, '$1');
  next();
});
app.use(require('express-pouchdb')(PouchDB, { mode: 'minimumForPouchDB', inMemoryConfig: true }));
app.listen(5984, '127.0.0.1');
