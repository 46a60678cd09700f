// Stand-in for the Google Places web API and the Static Maps images: answers place/nearbysearch
// (and its old path place/search), place/autocomplete, place/details, place/photo, geocode and
// staticmap from stubs/places/places.json, filtered by the request. Images are plain PNGs.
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

function placeTerms(p) {
  const c = cityById[p.city];
  return [p.name, p.vicinity, c.name, c.country];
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
  const list = [{ long_name: c.name, short_name: c.name, types: ['locality', 'political'] }];
  if (c.region) {
    list.push({ long_name: c.region, short_name: c.region, types: ['administrative_area_level_1', 'political'] });
  }
  list.push({ long_name: c.country, short_name: c.country_code, types: ['country', 'political'] });
  return list;
}

function cityResult(c, base) {
  return {
    place_id: c.place_id, reference: c.place_id, id: c.place_id, name: c.name,
    formatted_address: cityTerms(c).join(', '), vicinity: c.name,
    geometry: { location: { lat: c.lat, lng: c.lng } },
    types: ['locality', 'political'], address_components: cityComponents(c),
    icon: base + '/maps/api/place/icon/geocode.png', utc_offset: c.utc_offset
  };
}

function placeResult(p, base) {
  const c = cityById[p.city];
  const r = {
    place_id: p.place_id, reference: p.place_id, id: p.place_id, name: p.name,
    vicinity: p.vicinity + ', ' + c.name,
    geometry: { location: { lat: p.lat, lng: p.lng } },
    types: p.types.concat(['point_of_interest', 'establishment']),
    icon: base + '/maps/api/place/icon/' + p.types[0] + '.png'
  };
  if (p.hours) {
    r.opening_hours = { open_now: isOpen(p) };
  }
  if (p.photos > 0) {
    r.photos = [];
    for (let i = 0; i < p.photos; i++) {
      r.photos.push({ photo_reference: 'PHOTO_' + p.place_id + '_' + i, width: 800, height: 600, html_attributions: [] });
    }
  }
  return r;
}

function details(entry, base) {
  if (entry.city) {
    const c = cityById[entry.city];
    const r = placeResult(entry, base);
    r.formatted_address = [entry.vicinity].concat(cityTerms(c)).join(', ');
    r.address_components = cityComponents(c);
    r.utc_offset = c.utc_offset;
    return r;
  }
  return cityResult(entry, base);
}

function parseLocation(s) {
  const parts = String(s || '').split(',').map(Number);
  return parts.length === 2 && parts.every(Number.isFinite) ? { lat: parts[0], lng: parts[1] } : null;
}

function nearby(q, base) {
  let search;
  if (q.pagetoken) {
    try {
      search = JSON.parse(Buffer.from(String(q.pagetoken), 'base64url').toString('utf8'));
    } catch (e) {
      return { html_attributions: [], results: [], status: 'INVALID_REQUEST' };
    }
  } else {
    search = {
      location: q.location, radius: Number(q.radius) || 0,
      types: String(q.types || q.type || '').split('|').filter(t => t),
      keyword: q.keyword || q.name || '', offset: 0
    };
  }
  const at = parseLocation(search.location);
  if (!at || !(search.radius > 0)) {
    return { html_attributions: [], results: [], status: 'INVALID_REQUEST' };
  }
  const radius = Math.min(search.radius, 50000);
  const candidates = DATA.places.map(p => ({ entry: p, types: p.types }))
      .concat(DATA.cities.map(c => ({ entry: c, types: ['locality', 'political'] })));
  const found = candidates
      .filter(x => search.types.length === 0 ? x.entry.city : x.types.some(t => search.types.indexOf(t) >= 0))
      .filter(x => !search.keyword || fold(x.entry.name).indexOf(fold(search.keyword)) >= 0)
      .map(x => ({ x: x, d: distance(at.lat, at.lng, x.entry.lat, x.entry.lng) }))
      .filter(o => o.d <= radius)
      .sort((a, b) => a.d - b.d);
  const page = found.slice(search.offset, search.offset + PAGE_SIZE);
  const body = {
    html_attributions: [],
    results: page.map(o => o.x.entry.city ? placeResult(o.x.entry, base) : cityResult(o.x.entry, base)),
    status: page.length ? 'OK' : 'ZERO_RESULTS'
  };
  if (search.offset + PAGE_SIZE < found.length) {
    const next = Object.assign({}, search, { offset: search.offset + PAGE_SIZE });
    body.next_page_token = Buffer.from(JSON.stringify(next)).toString('base64url');
  }
  return body;
}

function autocomplete(q) {
  if (!q.input) {
    return { predictions: [], status: 'INVALID_REQUEST' };
  }
  const types = String(q.types || '');
  let list = [];
  if (types !== 'establishment') {
    list = list.concat(DATA.cities.map(c => ({ terms: cityTerms(c), id: c.place_id, types: ['locality', 'political', 'geocode'] })));
  }
  if (types === '' || types === 'establishment') {
    list = list.concat(DATA.places.map(p => ({ terms: placeTerms(p), id: p.place_id, types: p.types.concat(['establishment']) })));
  }
  const first = fold(String(q.input).split(',')[0]);
  const predictions = list.filter(x => matches(x.terms, q.input)).slice(0, 5).map(x => {
    let offset = 0;
    const terms = x.terms.map(v => {
      const t = { offset: offset, value: v };
      offset += v.length + 2;
      return t;
    });
    return {
      description: x.terms.join(', '), place_id: x.id, reference: x.id, id: x.id, terms: terms, types: x.types,
      matched_substrings: [{ offset: 0, length: Math.min(first.length, x.terms[0].length) }],
      structured_formatting: { main_text: x.terms[0], secondary_text: x.terms.slice(1).join(', ') }
    };
  });
  return { predictions: predictions, status: predictions.length ? 'OK' : 'ZERO_RESULTS' };
}

function geocode(q, base) {
  let cities = [];
  if (q.latlng) {
    const at = parseLocation(q.latlng);
    if (!at) {
      return { results: [], status: 'INVALID_REQUEST' };
    }
    const c = nearestCity(at.lat, at.lng, 50000);
    cities = c ? [c] : [];
  } else if (q.address) {
    cities = DATA.cities.filter(c => matches(cityTerms(c), q.address));
  } else {
    return { results: [], status: 'INVALID_REQUEST' };
  }
  const results = cities.map(c => {
    const r = cityResult(c, base);
    return { place_id: r.place_id, formatted_address: r.formatted_address, address_components: r.address_components,
      geometry: { location: r.geometry.location, location_type: 'APPROXIMATE' }, types: r.types };
  });
  return { results: results, status: results.length ? 'OK' : 'ZERO_RESULTS' };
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
  const base = req => req.protocol + '://' + req.get('host');
  r.get(['/place/nearbysearch/json', '/place/search/json'], (req, res) => res.json(nearby(req.query, base(req))));
  r.get('/place/autocomplete/json', (req, res) => res.json(autocomplete(req.query)));
  r.get('/place/details/json', (req, res) => {
    const id = req.query.placeid || req.query.place_id || req.query.reference;
    if (!id) {
      return res.json({ html_attributions: [], status: 'INVALID_REQUEST' });
    }
    const entry = DATA.places.find(p => p.place_id === id) || cityById[id];
    res.json(entry ? { html_attributions: [], result: details(entry, base(req)), status: 'OK' }
        : { html_attributions: [], status: 'NOT_FOUND' });
  });
  r.get('/geocode/json', (req, res) => res.json(geocode(req.query, base(req))));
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
  r.get('/place/icon/:name', (req, res) => sendPng(res, 32, 32, [66, 133, 244]));
  r.get('/staticmap', (req, res) => {
    const size = /^(\d+)x(\d+)$/.exec(String(req.query.size || ''));
    const scale = req.query.scale === '2' ? 2 : 1;
    sendPng(res, clamp(size && size[1], 320, 640) * scale, clamp(size && size[2], 240, 640) * scale, [229, 227, 223]);
  });
  return r;
}

module.exports = { router: router, distance: distance, nearestCity: nearestCity, findCity: findCity };
