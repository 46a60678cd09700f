// Stand-in for the hosted Parse app's class setup: creates at startup the classes and fields the
// app uses (so queries on a class or field without rows yet work on PostgreSQL) and lets
// anonymous clients (app id + client or REST key, no session) do everything on them.
'use strict';

const S = { type: 'String' };
const N = { type: 'Number' };
const B = { type: 'Boolean' };
const D = { type: 'Date' };
const F = { type: 'File' };
const A = { type: 'Array' };
const to = className => ({ type: 'Pointer', targetClass: className });

const CLASSES = {
  Wooguest: {
    woooid: S, name: S, lastname: S, email: S, password: S, registerType: N, city: to('City'),
    profileImage: F, alias: S, showAlias: B, age: N, birthDate: D, gender: N, status: S, plantype: S,
    usersBlocked: { type: 'Relation', targetClass: 'Wooguest' }
  },
  City: { wooid: S, name: S, country: to('Country') },
  Country: { wooid: S, name: S },
  Woomessage: {
    message: S, city: to('City'), writtenFromCity: to('City'), photoImage: F, planType: S, wooguest: to('Wooguest')
  },
  Travel: { placePhoto: F, dateIn: D, dateOut: D, travelName: S, user: to('Wooguest'), messagesId: A },
  ProfilePhotos: { userId: S, photo: F },
  Woop: { googleId: S, googleName: S, lat: N, lon: N },
  Woopie: { dateIn: D, dateOut: D, woop: to('Woop'), user: to('Wooguest'), lat: N, lon: N },
  Yuup: { googleId: S, googleName: S, lat: N, lon: N, yuppies: N },
  TolkuUser: { userId: S, username: S },
  Conversation: { participants: A, isGroup: B, subjectGroup: S, imageGroup: F },
  // One row per member: both fields are plain objectId strings, like Message.sender/conversation.
  TolkuUserConversation: { tolkuUser: S, conversation: S },
  Message: { message: S, conversation: S, sender: S },
  _Installation: { user: to('Wooguest'), objectIdUser: S }
};

const ANYONE = { '*': true };
const PUBLIC_CLP = {
  find: ANYONE, count: ANYONE, get: ANYONE, create: ANYONE, update: ANYONE, delete: ANYONE,
  addField: ANYONE, protectedFields: { '*': [] }
};

// Creates missing classes and fields through the schemas REST API (master key); leaves
// existing ones as they are.
async function ensureSchemas(serverUrl, appId, masterKey) {
  const call = async (method, path, body) => {
    const res = await fetch(serverUrl + '/schemas' + path, {
      method: method,
      headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': 'application/json' },
      body: body ? JSON.stringify(body) : undefined
    });
    const json = await res.json();
    if (!res.ok) {
      throw new Error(method + ' schemas' + path + ': ' + JSON.stringify(json));
    }
    return json;
  };
  const existing = {};
  (await call('GET', '')).results.forEach(s => { existing[s.className] = s.fields; });
  for (const className of Object.keys(CLASSES)) {
    const have = existing[className];
    const fields = {};
    for (const name of Object.keys(CLASSES[className])) {
      if (!have || !have[name]) {
        fields[name] = CLASSES[className][name];
      }
    }
    if (!have) {
      const body = { className: className, fields: fields };
      if (className.charAt(0) !== '_') {
        body.classLevelPermissions = PUBLIC_CLP;
      }
      await call('POST', '/' + className, body);
    } else if (Object.keys(fields).length) {
      await call('PUT', '/' + className, { className: className, fields: fields });
    }
  }
}

module.exports = { ensureSchemas: ensureSchemas };
