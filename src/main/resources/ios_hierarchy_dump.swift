// Prints the UI hierarchy that the Dev Scenario Driver runner serves:
// GET <base URL>/viewHierarchy, the base URL from the first argument (default http://localhost:22087).
import Foundation

let base = CommandLine.arguments.count > 1 ? CommandLine.arguments[1] : "http://localhost:22087"
guard let url = URL(string: base + "/viewHierarchy") else {
    FileHandle.standardError.write("invalid base URL: \(base)\n".data(using: .utf8)!)
    exit(2)
}

let done = DispatchSemaphore(value: 0)
var status: Int32 = 1
URLSession.shared.dataTask(with: url) { data, response, error in
    if let data = data, let http = response as? HTTPURLResponse, (200..<300).contains(http.statusCode) {
        FileHandle.standardOutput.write(data)
        status = 0
    } else {
        FileHandle.standardError.write("GET \(url) failed: \(error.map { "\($0)" } ?? "\(response.map { "\($0)" } ?? "no answer")")\n".data(using: .utf8)!)
    }
    done.signal()
}.resume()
done.wait()
exit(status)
