// Stand-in for the hosted Parse app's cloud code: the functions and triggers the app calls,
// written from their callers (named above each). Functions called through ParseCloud always
// return a plain JSON object: the callers cast the result to HashMap.
'use strict';
const places = require('../places');

const MASTER = { useMasterKey: true };
const AROUND_RADIUS = 1000;   // metres, the app's Constants.GOOGLE_PLACES.RADIUS
const CITY_RADIUS = 50000;    // metres from a city centre that still count as that city
// Action the chat push receiver is registered for (chat library's Constants.SERVICE.PUSH.JSON).
const PUSH_ACTION = 'com.selralia.tolku.UPDATE_STATUS';

// Runs fn after the previous call with the same key has finished (find-or-create without doubles).
const queues = new Map();
function serialized(key, fn) {
  const next = (queues.get(key) || Promise.resolve()).then(fn, fn);
  const tail = next.catch(() => null);
  queues.set(key, tail);
  tail.then(() => queues.get(key) === tail && queues.delete(key));
  return next;
}

// Wraps a trigger so that its failures are only logged: the client's save or delete succeeds.
function logged(what, fn) {
  return async req => {
    try {
      await fn(req);
    } catch (e) {
      console.error(what + ' ' + req.object.id + ': ' + e.message);
    }
  };
}

function fail(message) {
  throw new Parse.Error(Parse.Error.VALIDATION_ERROR, message);
}

function number(v) {
  const n = typeof v === 'string' ? parseFloat(v) : v;
  return typeof n === 'number' && isFinite(n) ? n : null;
}

// The app casts these values to Double; a JSON number without a fraction would arrive as Integer.
function double(n) {
  return Number.isInteger(n) ? n + 1e-9 : n;
}

function toDate(v) {
  if (v instanceof Date) {
    return v;
  }
  const d = v && new Date(v.iso || v);
  return d && !isNaN(d.getTime()) ? d : null;
}

function startOfUtcDay(date, plusDays) {
  const d = new Date(date.getTime());
  d.setUTCHours(0, 0, 0, 0);
  d.setUTCDate(d.getUTCDate() + (plusDays || 0));
  return d;
}

// Country and City found by wooid or created, as ParseConnManager does when it saves a profile.
async function findOrCreateCity(cityId, cityName, countryId, countryName) {
  return serialized('City:' + cityId, async () => {
    const found = await new Parse.Query('City').equalTo('wooid', cityId).include('country').first(MASTER);
    if (found) {
      return found;
    }
    let country = await new Parse.Query('Country').equalTo('wooid', countryId).first(MASTER);
    if (!country) {
      country = new Parse.Object('Country');
      country.set({ wooid: countryId, name: countryName });
    }
    const city = new Parse.Object('City');
    city.set({ wooid: cityId, name: cityName, country: country });
    return city.save(null, MASTER);
  });
}

// The city of the wall a post at (lat, lon) belongs to: the nearest known city, keyed like the
// app keys it (the city's place_id, the country's ISO code).
async function cityAt(lat, lon) {
  const c = lat !== null && lon !== null ? places.nearestCity(lat, lon, CITY_RADIUS) : null;
  return c ? findOrCreateCity(c.place_id, c.name, c.country_code, c.country) : null;
}

// AroundMapActivity.loadWoopies: travellers wooped in now within AROUND_RADIUS of (lat, lon).
Parse.Cloud.define('getWoopinsAround', async req => {
  const lat = number(req.params.lat);
  const lon = number(req.params.lon);
  if (lat === null || lon === null) {
    fail('lat and lon are required');
  }
  const now = new Date();
  const band = AROUND_RADIUS / 111000;
  const woopies = await new Parse.Query('Woopie')
      .lessThan('dateIn', now).greaterThan('dateOut', now)
      .greaterThanOrEqualTo('lat', lat - band).lessThanOrEqualTo('lat', lat + band)
      .include(['user', 'user.city', 'user.city.country', 'woop'])
      .limit(1000).find(MASTER);
  const data = [];
  for (const w of woopies) {
    const wLat = number(w.get('lat'));
    const wLon = number(w.get('lon'));
    const distance = wLat === null || wLon === null ? Infinity : places.distance(lat, lon, wLat, wLon);
    if (distance > AROUND_RADIUS) {
      continue;
    }
    const item = { id: w.id, distanceto: double(distance), lat: double(wLat), lon: double(wLon) };
    if (w.get('woop')) {
      item.woop_id = w.get('woop').id;
    }
    const user = w.get('user');
    if (user) {
      item.user_id = user.id;
      item.woooid = user.get('woooid') || '';
      item.showAlias = user.get('showAlias') === true;
      const fields = { alias: 'alias', user_name: 'name', user_lastname: 'lastname', plan_type: 'plantype' };
      for (const key of Object.keys(fields)) {
        if (typeof user.get(fields[key]) === 'string') {
          item[key] = user.get(fields[key]);
        }
      }
      if (number(user.get('age')) !== null) {
        item.age = Math.round(user.get('age'));
      }
      const city = user.get('city');
      if (city && city.get('name')) {
        item.place = city.get('name');
      }
      if (city && city.get('country') && city.get('country').get('wooid')) {
        item.country_id = city.get('country').get('wooid');
      }
      const image = user.get('profileImage');
      if (image && image.url()) {
        item.image_url = image.url();
      }
    }
    data.push(item);
  }
  data.sort((a, b) => a.distanceto - b.distanceto);
  return { data: data };
});

// AroundMapActivity.yuupReceived: a wall post "#*#YUUP#*#<place>%*%<count>" by the user with
// woooid = wooguest, on the wall of the city at the device location (else the user's city).
Parse.Cloud.define('postYuupToWall', async req => {
  const p = req.params;
  if (!p.wooguest) {
    fail('wooguest is required');
  }
  const user = await new Parse.Query('Wooguest').equalTo('woooid', String(p.wooguest)).first(MASTER);
  if (!user) {
    throw new Parse.Error(Parse.Error.OBJECT_NOT_FOUND, 'No Wooguest with woooid ' + p.wooguest);
  }
  // Readers split on the literal "%*%" and parse field 1 as an int, so the name must not hold it.
  const name = String(p.googleName || '').replace(/%/g, '');
  const yuppies = Math.max(0, Math.round(number(p.yuppies) || 0));
  const city = (await cityAt(number(p.lat), number(p.lon))) || user.get('city');
  const post = new Parse.Object('Woomessage');
  post.set({ message: '#*#YUUP#*#' + name + '%*%' + yuppies, wooguest: user });
  if (city) {
    post.set({ city: city, writtenFromCity: city });
  }
  if (user.get('plantype')) {
    post.set('planType', user.get('plantype'));
  }
  await post.save(null, MASTER);
  return { objectId: post.id };
});

// LoginCompletedActivity.saveUserInCloud: stores the first-login profile of Wooguest
// <woooguest> (birth date, age, gender, photo, city) and posts "#*#REGISTERED#*#" to its wall.
Parse.Cloud.define('postRegisterToWall', async req => {
  const p = req.params;
  if (!p.woooguest) {
    fail('woooguest is required');
  }
  const user = await new Parse.Query('Wooguest').get(String(p.woooguest), MASTER);
  const birthDate = toDate(p.birthDate);
  if (birthDate) {
    const now = new Date();
    let age = now.getUTCFullYear() - birthDate.getUTCFullYear();
    if (now.getUTCMonth() < birthDate.getUTCMonth() ||
        (now.getUTCMonth() === birthDate.getUTCMonth() && now.getUTCDate() < birthDate.getUTCDate())) {
      age--;
    }
    user.set({ birthDate: birthDate, age: age });
  }
  if (number(p.gender) !== null) {
    user.set('gender', Math.round(number(p.gender)));
  }
  if (typeof p.photo === 'string' && p.photo.length) {
    const file = new Parse.File('profile.png', { base64: p.photo.replace(/\s+/g, '') });
    user.set('profileImage', await file.save(MASTER));
  }
  let city = null;
  const cityName = typeof p.city === 'string' ? p.city.trim() : '';
  if (cityName) {
    const countryName = typeof p.country === 'string' ? p.country.trim() : '';
    // Without a place id the city is looked up the way the app does (autocomplete "(cities)").
    const known = places.findCity(cityName + (countryName ? ', ' + countryName : ''));
    const cityId = p.cityId || (known ? known.place_id : cityName);
    const countryId = p.countryId || (known ? known.country_code : '');
    city = await findOrCreateCity(cityId, cityName, countryId, countryName);
    user.set('city', city);
  }
  await user.save(null, MASTER);
  if (city) {
    const post = new Parse.Object('Woomessage');
    post.set({ message: '#*#REGISTERED#*#', wooguest: user, city: city, writtenFromCity: city });
    if (user.get('plantype')) {
      post.set('planType', user.get('plantype'));
    }
    await post.save(null, MASTER);
  }
  return { objectId: user.id };
});

// Tolku.registerNewUser (REST POST /1/functions/createTolkuUser {userId, username}):
// the TolkuUser with that userId, created if missing, username updated.
async function createTolkuUser(req) {
  const userId = req.params.userId;
  if (typeof userId !== 'string' || !userId) {
    fail('userId is required');
  }
  return serialized('TolkuUser:' + userId, async () => {
    let user = await new Parse.Query('TolkuUser').equalTo('userId', userId).ascending('createdAt').first(MASTER);
    if (!user) {
      user = new Parse.Object('TolkuUser');
      user.set('userId', userId);
    }
    if (typeof req.params.username === 'string' && req.params.username) {
      user.set('username', req.params.username);
    }
    await user.save(null, MASTER);
    return { objectId: user.id };
  });
}
Parse.Cloud.define('createTolkuUser', createTolkuUser);

// TolkuConversation.startSingleConversation (REST POST /1/functions/createConversation
// {participants: [TolkuUser objectIds], isGroup}): the Conversation and one
// TolkuUserConversation per participant; a non-group one with the same members is reused.
Parse.Cloud.define('createConversation', async req => {
  const list = req.params.participants;
  if (!Array.isArray(list) || !list.length || !list.every(id => typeof id === 'string' && id)) {
    fail('participants must be a list of TolkuUser objectIds');
  }
  const participants = Array.from(new Set(list));
  const isGroup = req.params.isGroup === true;
  return serialized('Conversation:' + participants.slice().sort().join(','), async () => {
    let conversation = null;
    if (!isGroup) {
      const candidates = await new Parse.Query('Conversation').equalTo('isGroup', false)
          .containsAll('participants', participants).ascending('createdAt').limit(1000).find(MASTER);
      conversation = candidates.find(c => (c.get('participants') || []).length === participants.length) || null;
    }
    if (!conversation) {
      conversation = new Parse.Object('Conversation');
      conversation.set({ participants: participants, isGroup: isGroup });
      await conversation.save(null, MASTER);
    }
    const members = await new Parse.Query('TolkuUserConversation')
        .equalTo('conversation', conversation.id).limit(1000).find(MASTER);
    const missing = participants.filter(id => !members.some(m => m.get('tolkuUser') === id));
    await Parse.Object.saveAll(missing.map(id => {
      const row = new Parse.Object('TolkuUserConversation');
      row.set({ tolkuUser: id, conversation: conversation.id });
      return row;
    }), MASTER);
    return { objectId: conversation.id };
  });
});

// TolkuMessage.sendMessage posts a Message; its other participants' devices get a push that
// TolkuNotificationReceiver reads (com.parse.Data: action, objectId = the Message, conversation).
Parse.Cloud.afterSave('Message', logged('push for Message', async req => {
  const message = req.object;
  if (req.original || !message.get('conversation')) {
    return;
  }
  const conversation = await new Parse.Query('Conversation').get(message.get('conversation'), MASTER);
  const others = (conversation.get('participants') || []).filter(id => id !== message.get('sender'));
  if (!others.length) {
    return;
  }
  // No GCM registration happens here, so installations have no deviceToken; parse-server
  // otherwise adds "deviceToken exists" to every push query.
  const where = new Parse.Query(Parse.Installation).containedIn('objectIdUser', others).notEqualTo('deviceToken', '');
  await Parse.Push.send({
    where: where,
    data: { action: PUSH_ACTION, objectId: message.id, conversation: conversation.id }
  }, MASTER);
}));

// Travel.messagesId lists the wall posts shown in a travel (TravelActivity); the app never adds
// to it, so the server does: a new post of the user goes to the travels whose days it falls in.
Parse.Cloud.beforeSave('Travel', req => {
  if (!req.object.get('messagesId')) {
    req.object.set('messagesId', []);
  }
});

Parse.Cloud.afterSave('Travel', logged('Travel posts', async req => {
  const travel = req.object;
  if (req.original || !travel.get('user') || !travel.get('dateIn') || !travel.get('dateOut')) {
    return;
  }
  const posts = await new Parse.Query('Woomessage').equalTo('wooguest', travel.get('user'))
      .greaterThanOrEqualTo('createdAt', startOfUtcDay(travel.get('dateIn')))
      .lessThan('createdAt', startOfUtcDay(travel.get('dateOut'), 1))
      .ascending('createdAt').limit(1000).find(MASTER);
  if (posts.length) {
    posts.forEach(post => travel.addUnique('messagesId', post.id));
    await travel.save(null, MASTER);
  }
}));

Parse.Cloud.afterSave('Woomessage', logged('Woomessage travels', async req => {
  const post = req.object;
  if (req.original || !post.get('wooguest')) {
    return;
  }
  const travels = await new Parse.Query('Travel').equalTo('user', post.get('wooguest'))
      .lessThan('dateIn', startOfUtcDay(post.createdAt, 1))
      .greaterThanOrEqualTo('dateOut', startOfUtcDay(post.createdAt))
      .limit(1000).find(MASTER);
  for (const travel of travels) {
    travel.addUnique('messagesId', post.id);
    await travel.save(null, MASTER);
  }
}));

Parse.Cloud.afterDelete('Woomessage', logged('Woomessage travels', async req => {
  const travels = await new Parse.Query('Travel').containsAll('messagesId', [req.object.id]).limit(1000).find(MASTER);
  for (const travel of travels) {
    travel.remove('messagesId', req.object.id);
    await travel.save(null, MASTER);
  }
}));
