// Stand-in for the hosted Parse backend (api.parse.com) and the Google web APIs the app calls:
// one express app serving parse-server at /1 (on PostgreSQL, with the cloud code in cloud/),
// the Places replacement at /maps/api, and the recorded pushes at /test/pushes.
// Started by stubs/backend.sh, which sets DATABASE_URI and the BACKEND_* variables.
'use strict';
const fs = require('fs');
const path = require('path');

const host = process.env.BACKEND_HOST || '127.0.0.1';
const port = parseInt(process.env.BACKEND_PORT || '1337', 10);
const dataDir = path.resolve(process.env.BACKEND_DIR || '/tmp/parse-backend-' + port);
const publicUrl = process.env.BACKEND_PUBLIC_URL || 'http://' + host + ':' + port;

// parse-server writes ./logs and the files adapter ./files: the throwaway dir becomes the
// working dir before parse-server is loaded.
fs.mkdirSync(dataDir, { recursive: true });
process.chdir(dataDir);

const express = require('express');
const { ParseServer, FileSystemAdapter } = require('parse-server');
const RecordingPushAdapter = require('./push-adapter');
const places = require('./places');
const { ensureSchemas } = require('./schema');

const pushAdapter = new RecordingPushAdapter();

async function main() {
  const keys = {
    // Keys of TolkuConstant (the app's Parse.initialize and the REST layer's headers).
    appId: 'YOUR_PARSE_APPLICATION_ID',
    clientKey: 'YOUR_PARSE_CLIENT_KEY',
    restAPIKey: 'YOUR_PARSE_REST_API_KEY',
    masterKey: process.env.PARSE_MASTER_KEY || 'local-master-key'
  };
  const serverURL = 'http://127.0.0.1:' + port + '/1';
  const parseServer = new ParseServer(Object.assign({}, keys, {
    maintenanceKey: process.env.PARSE_MAINTENANCE_KEY || 'local-maintenance-key',
    databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:55432/parse',
    cloud: path.join(__dirname, 'cloud', 'main.js'),
    serverURL: serverURL,
    publicServerURL: publicUrl + '/1',
    filesAdapter: new FileSystemAdapter(),
    fileUpload: { enableForPublic: true, enableForAnonymousUser: true, enableForAuthenticatedUser: true },
    maxUploadSize: '100mb',
    allowClientClassCreation: true,
    push: { adapter: pushAdapter },
    logLevel: process.env.PARSE_LOG_LEVEL || 'warn'
  }));
  await parseServer.start();

  const app = express();
  // /1/health answers only once the classes below exist (stubs/backend.sh waits for it).
  let ready = false;
  app.get('/1/health', (req, res, next) => ready ? next() : res.status(503).json({ status: 'initializing' }));
  app.use('/1', parseServer.app);
  app.use('/maps/api', places.router());
  app.get('/test/pushes', (req, res) => res.json(pushAdapter.list(req.query.objectIdUser)));
  await new Promise((resolve, reject) => app.listen(port, host, resolve).on('error', reject));
  await ensureSchemas(serverURL, keys.appId, keys.masterKey);
  ready = true;
  console.log('backend listening on http://' + host + ':' + port);
}

main().catch(e => {
  console.error(e);
  process.exit(1);
});
