// Stand-in for GCM push delivery (parse-server's push adapter): nothing leaves the machine.
// Each push parse-server asks it to send is recorded once per installation, in memory and as
// one JSON line in a file, so a test can read what went to whom. `data` is what the Parse SDK
// would hand the app's receiver as the "com.parse.Data" extra.
'use strict';
const fs = require('fs');

class RecordingPushAdapter {
  constructor(file) {
    this.file = file;
    this.records = [];
  }

  getValidPushTypes() {
    return ['android', 'ios'];
  }

  send(body, installations, pushStatusId) {
    const time = new Date().toISOString();
    const results = installations.map(inst => {
      const record = {
        time: time,
        pushStatusId: pushStatusId,
        installationId: inst.installationId,
        objectIdUser: inst.objectIdUser,
        deviceType: inst.deviceType,
        data: body.data
      };
      this.records.push(record);
      if (this.file) {
        fs.appendFileSync(this.file, JSON.stringify(record) + '\n');
      }
      return { transmitted: true, device: { deviceType: inst.deviceType || 'android', deviceToken: inst.deviceToken } };
    });
    return Promise.resolve(results);
  }

  // Records, optionally only those for one objectIdUser or installationId.
  list(filter) {
    return this.records.filter(r =>
      (!filter.objectIdUser || r.objectIdUser === filter.objectIdUser) &&
      (!filter.installationId || r.installationId === filter.installationId));
  }

  clear() {
    this.records = [];
  }
}

module.exports = RecordingPushAdapter;
