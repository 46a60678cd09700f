// Stand-in for GCM push delivery (parse-server's push adapter): nothing leaves the machine.
// Each push parse-server asks it to send is recorded in memory once per installation, so a test
// can read what went to whom. `data` is what the Parse SDK would hand the app's receiver as the
// "com.parse.Data" extra.
'use strict';

class RecordingPushAdapter {
  constructor() {
    this.records = [];
  }

  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations) {
    const results = installations.map(inst => {
      this.records.push({ installationId: inst.installationId, objectIdUser: inst.objectIdUser, data: body.data });
      return { transmitted: true, device: { deviceType: inst.deviceType || 'android', deviceToken: inst.deviceToken } };
    });
    return Promise.resolve(results);
  }

  // The records for one objectIdUser.
  list(objectIdUser) {
    return this.records.filter(r => r.objectIdUser === objectIdUser);
  }
}

module.exports = RecordingPushAdapter;
