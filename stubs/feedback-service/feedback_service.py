#!/usr/bin/env python3
"""Feedback service stand-in (not the maker's service).

The feedback dialog (003 ui/tools/FeedbackDialog) posts each section of a feedback (MESSAGE: name,
e-mail, category, subject, description; ATTACHMENTS: file/data pairs, data in base64) as a form to
the address in 003_xctung/src/main/resources/feedback.properties. This stand-in takes them on this
machine, files each one as a mail in its mailbox directory (attachments beside it) and answers the
address it was delivered to.

usage: feedback_service.py [--port 8025] [--mailbox DIR] [--address support@localhost]
"""
import argparse, base64, os, time
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs


def main():
	parser = argparse.ArgumentParser(description='Feedback service stand-in.')
	parser.add_argument('--port', type=int, default=8025)
	parser.add_argument('--mailbox', default='feedback-mailbox', help='directory the received feedback is filed in')
	parser.add_argument('--address', default='support@localhost', help='the support address the feedback is delivered to')
	args = parser.parse_args()
	os.makedirs(args.mailbox, exist_ok=True)

	class Handler(BaseHTTPRequestHandler):
		def do_POST(self):
			form = parse_qs(self.rfile.read(int(self.headers.get('Content-Length', 0))).decode('utf-8'), keep_blank_values=True)
			field = lambda name: form.get(name, [''])[0]
			if self.path != '/feedback' or field('section') not in ('MESSAGE', 'ATTACHMENTS'):
				self.send_error(400)
				return
			stamp = '%d-%s' % (time.time() * 1000, field('section').lower())
			with open(os.path.join(args.mailbox, stamp + '.txt'), 'w') as mail:
				mail.write('To: %s\nFrom: %s <%s>\nSubject: [%s] %s\n\n' % (args.address, field('name'), field('email'),
					field('category'), field('subject')))
				mail.write(field('description'))
				for name, data in zip(form.get('file', []), form.get('data', [])):
					mail.write('Attachment: %s\n' % name)
					with open(os.path.join(args.mailbox, stamp + '-' + os.path.basename(name)), 'wb') as out:
						out.write(base64.b64decode(data))
			answer = args.address.encode('utf-8')
			self.send_response(200)
			self.send_header('Content-Length', str(len(answer)))
			self.end_headers()
			self.wfile.write(answer)

	server = HTTPServer(('127.0.0.1', args.port), Handler)
	print('feedback service stand-in on port %d' % args.port, flush=True)
	try:
		server.serve_forever()
	except KeyboardInterrupt:
		pass


if __name__ == '__main__':
	main()
