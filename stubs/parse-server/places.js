// Stand-in for the Google Places web API: answers place/search, place/autocomplete (cities),
// place/photo and geocode from stubs/places/places.json, filtered by the request, with the fields
// the app and the tests' geocoder read. Photos are plain PNGs.
'use strict';
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const express = require('express');

const DATA = JSON.parse(fs.readFileSync(process.env.PLACES_FILE ||
    path.join(__dirname, '..', 'places', 'places.json'), 'utf8'));
const PAGE_SIZE = 20;
const cityById = {};
DATA.cities.forEach(c => { cityById[c.place_id] = c; });

// Metres between two points (haversine).
function distance(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180;
  const a = Math.pow(Math.sin((lat2 - lat1) * rad / 2), 2) +
      Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.pow(Math.sin((lng2 - lng1) * rad / 2), 2);
  return 2 * 6371000 * Math.asin(Math.sqrt(a));
}

function fold(s) {
  return String(s).normalize('NFD').replace(/[\u0300-\u036f]/g, '').toLowerCase().trim();
}

function cityTerms(c) {
  return [c.name, c.region, c.country].filter(t => t);
}

// Each comma-separated piece of the input must begin a later term, or a word in it
// ("Barcelona, Spain" matches Barcelona / Spain, "york" matches New York).
function matches(terms, input) {
  const pieces = String(input).split(',').map(fold).filter(s => s);
  let t = 0;
  for (const piece of pieces) {
    while (t < terms.length && !fold(terms[t]).split(/\s+/).concat(fold(terms[t]))
        .some(w => w.startsWith(piece))) {
      t++;
    }
    if (t++ >= terms.length) {
      return false;
    }
  }
  return pieces.length > 0;
}

function nearestCity(lat, lng, maxMetres) {
  let best = null;
  let bestDistance = maxMetres;
  DATA.cities.forEach(c => {
    const d = distance(lat, lng, c.lat, c.lng);
    if (d <= bestDistance) {
      best = c;
      bestDistance = d;
    }
  });
  return best;
}

// The city entry whose "name, [region,] country" the text names, e.g. "Barcelona, Spain".
function findCity(text) {
  return DATA.cities.find(c => matches(cityTerms(c), text)) || null;
}

function isOpen(p) {
  const c = cityById[p.city];
  const now = new Date();
  let h = (now.getUTCHours() + now.getUTCMinutes() / 60 + c.utc_offset / 60 + 24) % 24;
  if (h < p.hours[0]) {
    h += 24;
  }
  return h >= p.hours[0] && h < p.hours[1];
}

function cityComponents(c) {
  const list = [{ long_name: c.name, types: ['locality'] }];
  if (c.region) {
    list.push({ long_name: c.region, types: ['administrative_area_level_1'] });
  }
  list.push({ long_name: c.country, short_name: c.country_code, types: ['country'] });
  return list;
}

function placeResult(p) {
  const c = cityById[p.city];
  const r = {
    place_id: p.place_id, name: p.name, vicinity: p.vicinity + ', ' + c.name,
    geometry: { location: { lat: p.lat, lng: p.lng } }, types: p.types
  };
  if (p.hours) {
    r.opening_hours = { open_now: isOpen(p) };
  }
  if (p.photos > 0) {
    r.photos = [];
    for (let i = 0; i < p.photos; i++) {
      r.photos.push({ photo_reference: 'PHOTO_' + p.place_id + '_' + i });
    }
  }
  return r;
}

function parseLocation(s) {
  const parts = String(s || '').split(',').map(Number);
  return parts.length === 2 && parts.every(Number.isFinite) ? { lat: parts[0], lng: parts[1] } : null;
}

function nearby(q) {
  let search;
  if (q.pagetoken) {
    try {
      search = JSON.parse(Buffer.from(String(q.pagetoken), 'base64url').toString('utf8'));
    } catch (e) {
      return { results: [] };
    }
  } else {
    search = { location: q.location, radius: Number(q.radius) || 0, types: String(q.types || '').split('|'), offset: 0 };
  }
  const at = parseLocation(search.location);
  if (!at || !(search.radius > 0)) {
    return { results: [] };
  }
  const radius = Math.min(search.radius, 50000);
  const found = DATA.places
      .filter(p => p.types.some(t => search.types.indexOf(t) >= 0))
      .map(p => ({ p: p, d: distance(at.lat, at.lng, p.lat, p.lng) }))
      .filter(o => o.d <= radius)
      .sort((a, b) => a.d - b.d);
  const page = found.slice(search.offset, search.offset + PAGE_SIZE);
  const body = { results: page.map(o => placeResult(o.p)) };
  if (search.offset + PAGE_SIZE < found.length) {
    const next = Object.assign({}, search, { offset: search.offset + PAGE_SIZE });
    body.next_page_token = Buffer.from(JSON.stringify(next)).toString('base64url');
  }
  return body;
}

// Cities only: the app asks for types=(cities).
function autocomplete(q) {
  const predictions = DATA.cities.filter(c => q.input && matches(cityTerms(c), q.input)).slice(0, 5)
      .map(c => ({ description: cityTerms(c).join(', '), place_id: c.place_id }));
  return { predictions: predictions };
}

function geocode(q) {
  let cities = [];
  if (q.latlng) {
    const at = parseLocation(q.latlng);
    const c = at && nearestCity(at.lat, at.lng, 50000);
    cities = c ? [c] : [];
  } else if (q.address) {
    cities = DATA.cities.filter(c => matches(cityTerms(c), q.address));
  }
  return { results: cities.map(c => ({ address_components: cityComponents(c), geometry: { location: { lat: c.lat, lng: c.lng } } })) };
}

// A plain one-colour PNG.
function png(width, height, rgb) {
  const row = Buffer.alloc(1 + width * 3);
  for (let x = 0; x < width; x++) {
    row[1 + x * 3] = rgb[0];
    row[2 + x * 3] = rgb[1];
    row[3 + x * 3] = rgb[2];
  }
  const chunk = (type, data) => {
    const len = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    const body = Buffer.concat([Buffer.from(type, 'ascii'), data]);
    const crc = Buffer.alloc(4);
    crc.writeUInt32BE(zlib.crc32(body));
    return Buffer.concat([len, body, crc]);
  };
  const header = Buffer.alloc(13);
  header.writeUInt32BE(width, 0);
  header.writeUInt32BE(height, 4);
  header[8] = 8;  // bit depth
  header[9] = 2;  // truecolour
  return Buffer.concat([Buffer.from([137, 80, 78, 71, 13, 10, 26, 10]), chunk('IHDR', header),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(new Array(height).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

function sendPng(res, width, height, rgb) {
  res.type('image/png').send(png(width, height, rgb));
}

function clamp(n, def, max) {
  n = parseInt(n, 10);
  return n > 0 ? Math.min(n, max) : def;
}

function router() {
  const r = express.Router();
  r.get('/place/search/json', (req, res) => res.json(nearby(req.query)));
  r.get('/place/autocomplete/json', (req, res) => res.json(autocomplete(req.query)));
  r.get('/geocode/json', (req, res) => res.json(geocode(req.query)));
  r.get('/place/photo', (req, res) => {
    const m = /^PHOTO_(.+)_(\d+)$/.exec(String(req.query.photoreference || ''));
    const p = m && DATA.places.find(x => x.place_id === m[1]);
    if (!p || Number(m[2]) >= p.photos) {
      return res.status(400).send('Invalid photoreference');
    }
    const width = clamp(req.query.maxwidth, 400, 1600);
    const seed = p.place_id.length * 37 + Number(m[2]) * 61;
    sendPng(res, width, Math.round(width * 3 / 4), [90 + seed % 120, 120 + (seed * 7) % 100, 140 + (seed * 13) % 100]);
  });
  return r;
}

module.exports = { router: router, distance: distance, nearestCity: nearestCity, findCity: findCity };
