// Stands in for the events server that ReportWorker posts to, which can't be reached here.
// Usage: node stubs/events-server.js PORT  (listens on 127.0.0.1)
// POST /api/insert_event with a JSON body {token, fecha (ISO date), evento, datos (object)} keeps the
// event in memory, prints it as one line and answers {"ok":true}; other JSON gets {"ok":false},
// and a body that is not JSON a 400.
'use strict';
const http = require('http');

const events = [];

function valid(event) {
    return event !== null && typeof event === 'object' &&
        typeof event.token === 'string' &&
        typeof event.fecha === 'string' && !isNaN(Date.parse(event.fecha)) &&
        typeof event.evento === 'string' &&
        event.datos !== null && typeof event.datos === 'object' && !Array.isArray(event.datos);
}

const server = http.createServer((req, res) => {
    if (req.method !== 'POST' || req.url !== '/api/insert_event') {
        res.writeHead(404).end();
        return;
    }
    let body = '';
    req.setEncoding('utf8');
    req.on('data', (chunk) => { body += chunk; });
    req.on('end', () => {
        let event;
        try {
            event = JSON.parse(body);
        } catch (e) {
            res.writeHead(400).end();
            return;
        }
        const ok = valid(event);
        if (ok) {
            events.push(event);
            console.log(`event ${events.length}: ${JSON.stringify(event)}`);
        }
        res.writeHead(200, {'Content-Type': 'application/json'}).end(JSON.stringify({ok}));
    });
});

server.listen(Number(process.argv[2]), '127.0.0.1', () => {
    console.log(`events server listening on 127.0.0.1:${server.address().port}`);
});
