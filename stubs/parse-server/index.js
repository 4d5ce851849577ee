// Local Parse Server for FriendsFirst (Postgres + PostGIS, files on disk, push recorded to pushes.log).
const fs = require('fs');
const http = require('http');
const path = require('path');
const express = require('express');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

process.chdir(__dirname);
const port = Number(process.env.PARSE_PORT || 1337);
const pushLog = path.join(__dirname, 'pushes.log');
const pushAdapter = {
  getValidPushTypes: () => ['android', 'ios'],
  send(data, installations) {
    return Promise.resolve(installations.map((installation) => {
      fs.appendFileSync(pushLog, JSON.stringify({ at: new Date().toISOString(), data, installation }) + '\n');
      return { device: installation, transmitted: true };
    }));
  },
};

const server = new ParseServer({
  appId: process.env.PARSE_APP_ID || 'friendsfirst',
  masterKey: process.env.PARSE_MASTER_KEY || 'friendsfirst-master',
  masterKeyIps: ['127.0.0.1', '::1'],
  databaseURI: process.env.DATABASE_URI || 'postgres://postgres@127.0.0.1:5433/friendsfirst',
  serverURL: `http://127.0.0.1:${port}/parse`,
  cloud: path.resolve(__dirname, '../../cloud/main.js'),
  filesAdapter: new FSFilesAdapter(),
  push: { adapter: pushAdapter },
  liveQuery: { classNames: ['Message'] },
  allowClientClassCreation: true,
  enforcePrivateUsers: false,
});

(async () => {
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  const httpServer = http.createServer(app);
  await new Promise((resolve) => httpServer.listen(port, '127.0.0.1', resolve));
  server.server = httpServer;
  server.liveQueryServer = await ParseServer.createLiveQueryServer(httpServer);
  // As on MongoDB, "not equal to true" must match users who never set profileHidden: Postgres needs the column.
  const hidden = () => new Parse.Schema('_User').addBoolean('profileHidden');
  await hidden().save({ useMasterKey: true }).catch(() => hidden().update({ useMasterKey: true })).catch(() => {});
  console.log(`parse-server running on http://127.0.0.1:${port}/parse`);
  const stop = () => server.handleShutdown().then(() => process.exit(0), () => process.exit(1));
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
})().catch((err) => { console.error(err); process.exit(1); });
